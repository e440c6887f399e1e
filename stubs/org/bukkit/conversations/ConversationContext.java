// Part of the stand-in for the Paper server: what a prompt knows of its conversation.
package org.bukkit.conversations;

public class ConversationContext {
    private final Conversable forWhom;

    public ConversationContext(Conversable forWhom) {
        this.forWhom = forWhom;
    }

    public Conversable getForWhom() { return forWhom; }
}
