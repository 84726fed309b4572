/*
 * Turns player joins and quits into JSON events on the shared EventQueue, each tagged with the
 * block where it happened. The static helpers fix the event shape: type, time, name, uuid, detail
 * and a data object. They are package-visible, so other code in the package can build events of
 * the same form.
 */
package dev.quaranex.companion;

import com.google.gson.JsonObject;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Queues join and quit events; builds player events. */
final class CompanionListener implements Listener {

    private final EventQueue queue;

    CompanionListener(MSCCCompanion plugin, EventQueue queue) {
        this.queue = queue;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        queue.add(event("join", e.getPlayer(), null, locData(e.getPlayer().getLocation())));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        queue.add(event("quit", e.getPlayer(), null, locData(e.getPlayer().getLocation())));
    }

    static JsonObject event(String type, Player p, String detail, JsonObject data) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", type);
        obj.addProperty("time", System.currentTimeMillis());
        obj.addProperty("player", p.getName());
        obj.addProperty("uuid", p.getUniqueId().toString());
        // A null detail is stored as JSON null, so every event has the key.
        obj.addProperty("detail", detail);
        obj.add("data", data);
        return obj;
    }

    static String coords(Location l) {
        // Gives space-separated block coordinates: a player at block 17, 64, 0 gives "17 64 0".
        return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    static JsonObject locData(Location l) {
        JsonObject obj = new JsonObject();
        obj.addProperty("world", l.getWorld().getName());
        obj.addProperty("x", l.getBlockX());
        obj.addProperty("y", l.getBlockY());
        obj.addProperty("z", l.getBlockZ());
        return obj;
    }
}
