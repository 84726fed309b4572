// Stand-in for the Bukkit API.
package org.bukkit;

public record Location(World getWorld, int getBlockX, int getBlockY, int getBlockZ) {

    /**
     * Ignores worlds; Bukkit throws IllegalArgumentException when they differ.
     */
    public double distanceSquared(Location o) {
        double dx = getBlockX - o.getBlockX, dy = getBlockY - o.getBlockY, dz = getBlockZ - o.getBlockZ;
        return dx * dx + dy * dy + dz * dz;
    }
}
