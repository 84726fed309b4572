// Stand-in for the Bukkit API.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public record World(String getName, List<Object> getEntities, Object[] getLoadedChunks) {

    /**
     * getLoadedChunks holds only nulls here, unlike Bukkit's Chunk objects.
     */
    public World(String name, int loadedChunks) {
        this(name, new ArrayList<>(), new Object[loadedChunks]);
    }
}
