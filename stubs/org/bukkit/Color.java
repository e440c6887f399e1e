// Part of the stand-in for the Paper server: the firework colours the plugin names.
package org.bukkit;

public enum Color {
    /**
     * Only three constants; Bukkit's Color is a class built from RGB values.
     */
    LIME, RED, WHITE
}
