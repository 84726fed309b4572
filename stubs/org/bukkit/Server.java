// Stand-in for the Bukkit API; also the plugin manager and scheduler.
package org.bukkit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

    private final List<Player> players = new ArrayList<>();
    private final List<World> worlds = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private long now;

    public Server() {
        Bukkit.server = this;
    }

    /**
     * This method and getScheduler return the server itself, where Bukkit returns a PluginManager
     * and a BukkitScheduler.
     */
    public Server getPluginManager() { return this; }
    public Server getScheduler() { return this; }
    public List<Player> getOnlinePlayers() { return players; }
    public List<World> getWorlds() { return worlds; }

    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }

    public void callEvent(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes()[0].isInstance(event)) {
                    m.setAccessible(true);
                    m.invoke(listener, event);
                }
            }
        }
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        long start = now + delay;
        tasks.add(() -> {
            if (now >= start && (now - start) % period == 0) {
                task.run();
            }
        });
    }

    /**
     * Runs the task on the ticking thread, unlike Bukkit, which runs it off the main server
     * thread.
     */
    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        runTaskTimer(plugin, task, delay, period);
    }

    public void tick() {
        now++;
        tasks.forEach(Runnable::run);
    }

    public void join(Player p) throws Exception {
        players.add(p);
        callEvent(new PlayerJoinEvent(p));
    }

    public void quit(Player p) throws Exception {
        callEvent(new PlayerQuitEvent(p));
        players.remove(p);
    }
}
