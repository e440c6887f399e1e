// Part of the stand-in for the Paper server: a running conversation; each chat line goes to its prompt.
package org.bukkit.conversations;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Conversation {
    private final JavaPlugin plugin;
    private final Conversable forWhom;
    private final ConversationContext context;
    private final boolean localEcho;
    private final int timeoutSeconds;
    private final String escapeSequence;
    private Prompt current;
    private BukkitTask timeout;

    Conversation(JavaPlugin plugin, Conversable forWhom, Prompt first, boolean localEcho,
                 int timeoutSeconds, String escapeSequence) {
        this.plugin = plugin;
        this.forWhom = forWhom;
        this.context = new ConversationContext(forWhom);
        this.current = first;
        this.localEcho = localEcho;
        this.timeoutSeconds = timeoutSeconds;
        this.escapeSequence = escapeSequence;
    }

    /**
     * Prompts directly rather than through forWhom.beginConversation as Bukkit does, and has no
     * started-once check.
     */
    public void begin() {
        forWhom.sendRawMessage(current.getPromptText(context));
        restartTimeout();
    }

    public void acceptInput(String input) {
        if (localEcho) forWhom.sendRawMessage(input);
        current = input.equals(escapeSequence) ? Prompt.END_OF_CONVERSATION : current.acceptInput(context, input);
        if (current == Prompt.END_OF_CONVERSATION) {
            abandon();
        } else {
            forWhom.sendRawMessage(current.getPromptText(context));
            restartTimeout();
        }
    }

    /**
     * Notifies no abandoned listeners, unlike Bukkit's abandon.
     */
    public void abandon() {
        if (timeout != null) timeout.cancel();
        forWhom.abandonConversation(this);
    }

    private void restartTimeout() {
        if (timeout != null) timeout.cancel();
        if (timeoutSeconds > 0) timeout = Bukkit.getScheduler().runTaskLater(plugin, this::abandon, timeoutSeconds * 20L);
    }
}
