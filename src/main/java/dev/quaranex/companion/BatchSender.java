/*
 * Sends one JSON POST per call with the plugin's snapshot, when there is one, and every event
 * drained from the shared EventQueue. tick posts even an empty event list, so the snapshot still
 * goes out, while flushOnShutdown posts only when events remain. A failed send puts its batch back
 * at the front of the queue. After close, send returns at once without requeueing what was
 * drained, so flushOnShutdown must come first.
 */
package dev.quaranex.companion;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

/** POSTs the snapshot and queued events to the dashboard. */
final class BatchSender {

    private final MSCCCompanion plugin;
    private final CompanionConfig config;
    private final EventQueue queue;
    private final HttpClient http = HttpClient.newHttpClient();
    private volatile boolean closed;

    BatchSender(MSCCCompanion plugin, CompanionConfig config, EventQueue queue) {
        this.plugin = plugin;
        this.config = config;
        this.queue = queue;
    }

    void tick() {
        send(queue.drain());
    }

    void flushOnShutdown() {
        List<JsonObject> events = queue.drain();
        if (!events.isEmpty()) {
            send(events);
        }
    }

    void close() {
        closed = true;
    }

    private void send(List<JsonObject> events) {
        if (closed) {
            return;
        }
        JsonObject body = new JsonObject();
        MSCCCompanion.Snapshot snapshot = plugin.snapshot();
        if (snapshot != null) {
            body.add("players", snapshot.players());
            body.add("metrics", snapshot.metrics());
        }
        JsonArray array = new JsonArray();
        events.forEach(array::add);
        body.add("events", array);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(config.endpoint()))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Integer division keeps only the status class: 204 / 100 is 2 and passes, while 302 /
            // 100 is 3 and counts as a failure.
            if (status / 100 != 2) {
                throw new IllegalStateException("HTTP " + status);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Send to " + config.endpoint() + " failed: " + e);
            // Near the queue cap, requeue drops the batch's oldest events first.
            queue.requeue(events);
        }
    }
}
