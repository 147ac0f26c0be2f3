/*
 * Keeps UUIDs switched into building mode; a player counts as building only while listed and
 * holding the dratenex.admin permission.
 */
package com.galranix;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public class AdminManager
{
    private final Set<UUID> adminIds = new HashSet<UUID>();

    /**
     * Flips membership and returns the new state: true when added, false when removed.
     */
    public boolean toggle(UUID uuid)
    {
        if (adminIds.contains(uuid))
        {
            adminIds.remove(uuid);
            return false;
        }
        adminIds.add(uuid);
        return true;
    }

    public boolean isBuilding(Player player)
    {
        if (player == null)
        {
            return false;
        }
        return player.hasPermission("dratenex.admin") && adminIds.contains(player.getUniqueId());
    }
}
