// Part of the stand-in for the Paper server: a permission set on one player.
package org.bukkit.permissions;

import java.util.Map;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions;

    public PermissionAttachment(String node, boolean value) {
        this.permissions = Map.of(node, value);
    }

    public Map<String, Boolean> getPermissions() { return permissions; }
}
