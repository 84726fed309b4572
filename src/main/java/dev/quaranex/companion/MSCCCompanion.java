package dev.quaranex.companion;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Streams vanilla player events (and server metrics) to an MSCC dashboard.
 * Targets the Bukkit API; Paper-only TPS/MSPT getters are reached through
 * reflection.
 */
public final class MSCCCompanion extends JavaPlugin {

    static final int QUEUE_MAX = 5000;
    private static final long PERIOD_TICKS = 100L;    // 5s
    private static final long MOVE_INTERVAL_MS = 10000L;
    private static final double MOVE_MIN_DISTANCE_SQ = 16.0 * 16.0;

    private CompanionConfig config;
    private EventQueue queue;
    private BatchSender sender;

    /** Last-built snapshot, only read via {@link #snapshot()} (a volatile read). */
    private volatile Snapshot snapshot;

    /** Player list and metrics. {@link #takeSnapshot} builds a fresh one each
     *  period and publishes it in one assignment, so readers never see a
     *  JsonArray that is still being filled. */
    record Snapshot(JsonArray players, JsonObject metrics) {}

    // TPS via Paper's getter when present, else a ring buffer of tick times.
    private Method paperTps;
    private Method paperMspt;
    private final long[] tickTimes = new long[101];
    private int tickCount;

    // Per-player movement throttle.
    private final Map<UUID, Location> lastMovePos = new HashMap<>();
    private final Map<UUID, Long> lastMoveAt = new HashMap<>();

    @Override
    public void onEnable() {
        config = CompanionConfig.load(getDataFolder().toPath().resolve("config.json"), getLogger());
        // A null config leaves queue, sender and all timers unset, so the plugin stays loaded but
        // idle; onDisable relies on sender staying null here.
        if (config == null) {
            return;
        }

        queue = new EventQueue(QUEUE_MAX);
        sender = new BatchSender(this, config, queue);

        getServer().getPluginManager().registerEvents(new CompanionListener(this, queue), this);

        // Prefer Paper's TPS/MSPT; otherwise fall back to timing ticks.
        try {
            paperTps = Server.class.getMethod("getTPS");
            paperMspt = Server.class.getMethod("getAverageTickTime");
        } catch (NoSuchMethodException ignored) {
            paperTps = null;
            paperMspt = null;
            // The tick timer runs only when Paper's getters are absent; with Paper, tickCount
            // stays 0 and tps() never reads the buffer.
            Bukkit.getScheduler().runTaskTimer(this, this::onTick, 1L, 1L);
        }

        // Snapshot on the main thread; ship asynchronously.
        Bukkit.getScheduler().runTaskTimer(this, this::takeSnapshot, 20L, PERIOD_TICKS);
        // Sending starts after one full period so the first snapshot, taken at tick 20, exists
        // before the first send.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, sender::tick, PERIOD_TICKS, PERIOD_TICKS);

        getLogger().info("Reporting to " + config.endpoint() + " (movement tracking "
                + (config.trackMovement() ? "on" : "off") + ").");
    }

    @Override
    public void onDisable() {
        if (sender != null) {
            // Flush runs before close so queued events still have an open sender to go through.
            sender.flushOnShutdown();
            sender.close();
        }
    }

    Snapshot snapshot() { return snapshot; }

    /** Records the time of the current tick in the ring buffer. */
    private void onTick() {
        // Index wraps modulo 101, so the buffer always holds the latest 101 tick times; tickCount
        // only grows, and an int at one increment per tick overflows only after years of uptime.
        tickTimes[tickCount % tickTimes.length] = System.nanoTime();
        tickCount++;
    }

    /** Runs on the main thread: builds the player list and entity/chunk counts,
     *  then publishes one Snapshot. */
    private void takeSnapshot() {
        JsonArray players = new JsonArray();
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("name", p.getName());
            obj.addProperty("uuid", p.getUniqueId().toString());
            try {
                obj.addProperty("ping", p.getPing());
            } catch (Throwable ignored) {
                // getPing may be absent on older servers.
            }
            players.add(obj);
            if (config.trackMovement()) {
                sampleMovement(p, now);
            }
        }
        if (config.trackMovement()) {
            // Drops throttle state for players who are no longer online so the maps do not grow
            // across joins and quits; lastMoveAt is then trimmed to match lastMovePos.
            lastMovePos.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
            lastMoveAt.keySet().removeIf(u -> !lastMovePos.containsKey(u));
        }

        int entities = 0;
        int chunks = 0;
        for (World w : Bukkit.getWorlds()) {
            entities += w.getEntities().size();
            chunks += w.getLoadedChunks().length;
        }

        JsonObject metrics = new JsonObject();
        Double tps = tps();
        Double mspt = mspt();
        if (tps != null) {
            // Paper's first TPS value is the one-minute average; it is capped at 20.0 because that
            // average can read slightly above 20.
            metrics.addProperty("tps", round2(Math.min(20.0, tps)));
        }
        if (mspt != null) {
            metrics.addProperty("mspt", round2(mspt));
        }
        metrics.addProperty("entities", entities);
        metrics.addProperty("chunks", chunks);
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free, integer-divided to whole megabytes, so 1,572,864 bytes
        // reports as 1.
        metrics.addProperty("heapUsedMB", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
        metrics.addProperty("heapMaxMB", rt.maxMemory() / (1024 * 1024));

        // One atomic publish — the consumer never sees a half-built `players` array.
        snapshot = new Snapshot(players, metrics);
    }

    /** Queues a move event for a hop of more than 16 blocks or a world change,
     *  at most once per 10s per player. */
    private void sampleMovement(Player p, long now) {
        UUID id = p.getUniqueId();
        Location here = p.getLocation();
        Location last = lastMovePos.get(id);
        // First sighting only records a baseline and queues nothing, so a join never emits a move
        // event.
        if (last == null) {
            lastMovePos.put(id, here);
            lastMoveAt.put(id, now);
            return;
        }
        // Checked before distance, so a player is tested at most once per 10000 ms; the baseline
        // is not updated while waiting.
        if (now - lastMoveAt.getOrDefault(id, 0L) < MOVE_INTERVAL_MS) {
            return;
        }
        // Worlds are compared by reference; any world change passes regardless of distance.
        boolean sameWorld = last.getWorld() == here.getWorld();
        // Compares squared distances to avoid a square root: a 16-block hop gives 256, which is
        // not enough; it must exceed 256.
        if (sameWorld && last.distanceSquared(here) <= MOVE_MIN_DISTANCE_SQ) {
            return;
        }
        lastMovePos.put(id, here);
        lastMoveAt.put(id, now);
        queue.add(CompanionListener.event("move", p, CompanionListener.coords(here), CompanionListener.locData(here)));
    }

    /** Null until enough ticks have been timed or when Paper's getter fails. */
    private Double tps() {
        if (paperTps != null) {
            try {
                double[] tps = (double[]) paperTps.invoke(Bukkit.getServer());
                return tps[0];
            } catch (Throwable ignored) {
                return null;
            }
        }
        int avail = Math.min(tickCount, tickTimes.length);
        // Needs at least 21 stamps (20 intervals, about one second) before reporting, so early
        // readings are not based on a handful of ticks.
        if (avail < 21) {
            return null;
        }
        int newest = (tickCount - 1) % tickTimes.length;
        // With a full buffer (tickCount >= 101) this is the slot just after newest, i.e. the
        // oldest of the last 101 timestamps; 101 stamps span 100 intervals.
        int oldest = (tickCount - avail) % tickTimes.length;
        double secs = (tickTimes[newest] - tickTimes[oldest]) / 1_000_000_000.0;
        // Ticks per second over the sampled span: 100 intervals over 5.0 s gives 20.0 TPS, over
        // 10.0 s gives 10.0.
        return secs <= 0 ? null : (avail - 1) / secs;
    }

    private Double mspt() {
        if (paperMspt == null) {
            return null;
        }
        try {
            return ((Number) paperMspt.invoke(Bukkit.getServer())).doubleValue();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }
}
