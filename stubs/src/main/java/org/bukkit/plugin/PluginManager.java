// Stand-in for the Bukkit server's plug-in manager: loads plug-in jars by their plugin.yml, then
// enables and disables them.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    public Plugin loadPlugin(File file) throws Exception {
        Map<String, Object> description;
        try (JarFile jar = new JarFile(file); InputStream input = jar.getInputStream(jar.getEntry("plugin.yml"))) {
            description = new Yaml().load(input);
        }
        String name = (String) description.get("name");
        ClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = Class.forName((String) description.get("main"), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(name, file, new File(file.getParentFile(), name));
        plugins.put(name, plugin);
        return plugin;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void enablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (javaPlugin.isEnabled()) return;
        javaPlugin.getLogger().info("Enabling " + javaPlugin.getName());
        javaPlugin.setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (!javaPlugin.isEnabled()) return;
        javaPlugin.getLogger().info("Disabling " + javaPlugin.getName());
        javaPlugin.setEnabled(false);
    }

    // Disables every plug-in, the last loaded first, as the server does when it stops.
    public void disablePlugins() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        Collections.reverse(loaded);
        loaded.forEach(this::disablePlugin);
    }
}
