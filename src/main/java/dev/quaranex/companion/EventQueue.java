package dev.quaranex.companion;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.List;

/** Thread-safe; when full, the oldest event gives way. */
final class EventQueue {

    private final int max;
    private final ArrayDeque<JsonObject> events = new ArrayDeque<>();

    EventQueue(int max) {
        this.max = max;
    }

    synchronized void add(JsonObject event) {
        if (events.size() == max) {
            // Drops the oldest event, so the size stays at max for any max of 1 or more.
            events.poll();
        }
        events.add(event);
    }

    synchronized List<JsonObject> drain() {
        // Copies before clearing, so later adds never reach the returned list.
        List<JsonObject> all = List.copyOf(events);
        events.clear();
        return all;
    }

    /** Puts a failed batch back ahead of newer events. */
    synchronized void requeue(List<JsonObject> batch) {
        // Going backwards with addFirst keeps the batch in order. It stops when the queue is full,
        // so only the batch's oldest events are dropped: with max 3, [c, d] plus batch [a, b]
        // gives [b, c, d].
        for (int i = batch.size() - 1; i >= 0 && events.size() < max; i--) {
            events.addFirst(batch.get(i));
        }
    }
}
