/*
 * Runs the plugin end to end against a local HTTP dashboard, whose received bodies land in a
 * queue. The constructor starts the dashboard on a free port and points config.json at it before
 * each test builds its server. batchAfter ticks the server and takes the next body. One test
 * checks the default config and the idle state, and the other checks batching, requeueing during
 * an outage and the final flush.
 */
package dev.quaranex.companion;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;

import host.Dashboard;
import host.Example;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class MSCCCompanionTest {

    private final Path config = Path.of("plugins/MSCCCompanion/config.json");
    private final LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private HttpServer dashboard = Dashboard.start(0, bodies::add);

    MSCCCompanionTest() throws Exception {
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"endpoint\": \"http://localhost:" + dashboard.getAddress().getPort()
                + "/\", \"trackMovement\": true}");
    }

    /** The next batch after the ticks: its values, without times, uuids and heap sizes. */
    private String batchAfter(Example ex, int ticks) throws Exception {
        ex.ticks(ticks, 0);
        // Drops time and uuid entries, heap fields, every key and every quote:
        // {"type":"join","time":5,"player":"Alex"} becomes {join,Alex}.
        return bodies.remove().replaceAll("\"(time|uuid)\":[^,]+,|,\"heap\\w+\":\\d+|\"\\w+\":|\"", "");
    }

    @Test
    void staysIdleWithoutAnEndpoint() throws Exception {
        Files.delete(config);
        Example ex = new Example();
        assertEquals("{\"endpoint\":\"\",\"trackMovement\":false}", Files.readString(config));
        ex.ticks(200, 0);
        ex.plugin.onDisable();
        assertNull(ex.plugin.snapshot());
    }

    @Test
    void sendsBatchesKeepsFailedOnesAndFlushesOnDisable() throws Exception {
        Example ex = new Example();
        Player carl = new Player("Carl", new Location(ex.world, 0, 64, 0));
        ex.getOnlinePlayers().add(carl);
        // Carl is put online without a join event, so he appears among the players but not among
        // the events.
        assertEquals("{[{Alex,0},{Steve,0},{Carl,0}],{1,49},"
                + "[{join,Alex,null,{world,0,64,0}},{join,Steve,null,{world,9,64,9}}]}", batchAfter(ex, 100));

        ex.alex.teleport(new Location(ex.world, 17, 64, 0));
        ex.steve.teleport(new Location(new World("nether", 0), 9, 64, 9));
        carl.teleport(new Location(ex.world, 16, 64, 0));
        Thread.sleep(10_000);
        assertTrue(batchAfter(ex, 100).endsWith("[{move,Alex,17 64 0,{world,17,64,0}},{move,Steve,9 64 9,{nether,9,64,9}}]}"));

        int port = dashboard.getAddress().getPort();
        // While the dashboard is down, each send fails and its batch is requeued.
        dashboard.stop(0);
        ex.quit(ex.alex);
        ex.quit(ex.steve);
        ex.ticks(100, 0);
        // After the two quits, QUEUE_MAX - 1 joins overflow the cap by one. The oldest quit,
        // Alex's, gives way, and Steve's leads the flushed batch.
        for (int i = 1; i < MSCCCompanion.QUEUE_MAX; i++) {
            ex.join(carl);
        }
        dashboard = Dashboard.start(port, bodies::add);
        ex.plugin.onDisable();
        String last = batchAfter(ex, 0);
        assertTrue(last.contains("],{20.0,1,49},[{quit,Steve,null,{nether,9,64,9}},{join,"));
        assertEquals(MSCCCompanion.QUEUE_MAX, last.split("\\{(join|quit),").length - 1);
        // No batch follows the final flush, so remove() on the empty queue throws
        // NoSuchElementException.
        assertThrows(Exception.class, () -> batchAfter(ex, 100));
    }
}
