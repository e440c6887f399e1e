// Part of the stand-in for the Paper server: builds conversations (modality is not modelled).
package org.bukkit.conversations;

import org.bukkit.plugin.java.JavaPlugin;

public class ConversationFactory {
    private final JavaPlugin plugin;
    private boolean localEcho = true;
    private int timeoutSeconds;
    private String escapeSequence;
    private Prompt firstPrompt;

    public ConversationFactory(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The flag is ignored here; in Bukkit it makes the conversation modal, keeping other chat from
     * the player.
     */
    public ConversationFactory withModality(boolean modal) { return this; }
    public ConversationFactory withLocalEcho(boolean localEcho) { this.localEcho = localEcho; return this; }
    public ConversationFactory withTimeout(int seconds) { this.timeoutSeconds = seconds; return this; }
    public ConversationFactory withEscapeSequence(String sequence) { this.escapeSequence = sequence; return this; }
    public ConversationFactory withFirstPrompt(Prompt prompt) { this.firstPrompt = prompt; return this; }

    public Conversation buildConversation(Conversable forWhom) {
        return new Conversation(plugin, forWhom, firstPrompt, localEcho, timeoutSeconds, escapeSequence);
    }
}
