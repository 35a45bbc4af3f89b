// Stand-in for the Bukkit API's static access to the one server's scheduler and plug-in manager.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();
    private static final PluginManager PLUGIN_MANAGER = new PluginManager();

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }

    public static PluginManager getPluginManager() {
        return PLUGIN_MANAGER;
    }
}
