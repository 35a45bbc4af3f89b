// Stand-in for the Bukkit server's start, not a game server: loads and enables every plug-in jar in
// a plugins folder, runs the main-thread tick loop (20 ticks a second) and, on "stop" typed at the
// console or at the end of input, disables the plug-ins and exits.
package stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class Server {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        Logger log = Logger.getLogger("Server");
        File[] jars = new File(args.length > 0 ? args[0] : "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        PluginManager manager = Bukkit.getPluginManager();
        List<Plugin> plugins = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) plugins.add(manager.loadPlugin(jar));
        plugins.forEach(manager::enablePlugin);

        CountDownLatch stop = new CountDownLatch(1);
        Thread console = new Thread(() -> {
            Scanner input = new Scanner(System.in);
            while (input.hasNextLine() && !input.nextLine().trim().equals("stop")) {
                // Other commands are ignored.
            }
            stop.countDown();
        }, "Console");
        console.setDaemon(true);
        console.start();
        log.info("Done. Type \"stop\" to stop the server.");
        while (!stop.await(50, TimeUnit.MILLISECONDS)) {
            Bukkit.getScheduler().tick();
        }
        log.info("Stopping the server");
        manager.disablePlugins();
    }
}
