// Part of the stand-in for the Paper server: a prompt that takes any text.
package org.bukkit.conversations;

/**
 * Empty here; Bukkit's StringPrompt waits for the player's input.
 */
public abstract class StringPrompt implements Prompt {
}
