// Stand-in for the Bukkit API.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public abstract class JavaPlugin {

    public void onEnable() {}
    public void onDisable() {}
    public Server getServer() { return Bukkit.getServer(); }
    public Logger getLogger() { return Logger.getLogger(getClass().getSimpleName()); }
    /**
     * Named after the class here, where Bukkit uses the plugin's name from plugin.yml.
     */
    public File getDataFolder() { return new File("plugins", getClass().getSimpleName()); }
}
