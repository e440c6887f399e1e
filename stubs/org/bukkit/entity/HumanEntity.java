// Part of the stand-in for the Paper server: whoever clicks in an inventory (a player).
package org.bukkit.entity;

public interface HumanEntity {
}
