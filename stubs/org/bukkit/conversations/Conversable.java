// Part of the stand-in for the Paper server: whoever can hold a conversation (a player).
package org.bukkit.conversations;

public interface Conversable {
    void sendRawMessage(String message);

    void abandonConversation(Conversation conversation);
}
