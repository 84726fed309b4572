// Stand-in for the Bukkit API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Player {

    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private Location location;

    public Player(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    /**
     * Always 0 here, where Bukkit reports the player's measured ping.
     */
    public int getPing() { return 0; }
    public Location getLocation() { return location; }
    public void teleport(Location to) { location = to; }
}
