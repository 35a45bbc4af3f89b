// Stand-in for the Bukkit API's base of a plug-in's main class: given its name, jar and data
// folder when loaded; its config is the data folder's config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private File file;
    private File dataFolder;
    private volatile boolean enabled;
    private FileConfiguration config;

    public final void init(String name, File file, File dataFolder) {
        this.name = name;
        this.file = file;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public final String getName() {
        return name;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public File getDataFolder() {
        return dataFolder;
    }

    protected File getFile() {
        return file;
    }

    // Copies the jar's config.yml into the data folder when none is there.
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) return;
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("config.yml");
            if (entry == null) throw new IllegalArgumentException("config.yml is not in " + file);
            Files.createDirectories(dataFolder.toPath());
            try (InputStream input = jar.getInputStream(entry)) {
                Files.copy(input, target.toPath());
            }
        } catch (IOException ex) {
            getLogger().severe("Could not save config.yml: " + ex.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    // An unreadable or malformed file is logged and leaves the config empty.
    public void reloadConfig() {
        Map<String, Object> values = null;
        File source = new File(dataFolder, "config.yml");
        if (source.isFile()) {
            try (InputStream input = Files.newInputStream(source.toPath())) {
                values = new Yaml().load(input);
            } catch (IOException | YAMLException | ClassCastException ex) {
                getLogger().severe("Could not load config.yml: " + ex.getMessage());
            }
        }
        config = new FileConfiguration(values == null ? Map.of() : values);
    }
}
