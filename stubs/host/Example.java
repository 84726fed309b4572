// Stand-in for a server: two players join, one moves, one quits.
package host;

import dev.quaranex.companion.MSCCCompanion;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class Example extends Server {

    public final World world = new World("world", 49);
    public final Player alex = new Player("Alex", new Location(world, 0, 64, 0));
    public final Player steve = new Player("Steve", new Location(world, 9, 64, 9));
    public final MSCCCompanion plugin = new MSCCCompanion();

    public Example() throws Exception {
        getWorlds().add(world);
        world.getEntities().add(alex);
        plugin.onEnable();
        join(alex);
        join(steve);
    }

    public void ticks(int n, long millis) throws Exception {
        for (int i = 0; i < n; i++) {
            tick();
            Thread.sleep(millis);
        }
    }

    public static void main(String[] args) throws Exception {
        Example ex = new Example();
        ex.ticks(150, 50);
        ex.alex.teleport(new Location(ex.world, 99, 70, -40));
        ex.ticks(90, 50);
        ex.quit(ex.steve);
        ex.ticks(20, 50);
        ex.plugin.onDisable();
    }
}
