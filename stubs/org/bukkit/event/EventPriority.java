// Part of the stand-in for the Paper server: handler order, first to last.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, HIGHEST
}
