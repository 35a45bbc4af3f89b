package tr.nortetor.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpsServer;

import stubs.LicenseServer;

// Loads the built plug-in jar through the host stand-in and drives the server's ticks; the
// licence-server stand-in refuses every request.
class LtLoaderIT {
    private static final Logger LOADER_LOG = Logger.getLogger("LtLoader");
    private static HttpsServer licenseServer;
    private static String licenseUrl;

    @TempDir
    Path plugins;
    private Plugin loader;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final StreamHandler handler = new StreamHandler(log, new SimpleFormatter());

    @BeforeAll
    static void startLicenseServer(@TempDir Path dir) throws Exception {
        Path keyStore = dir.resolve("licence.p12");
        licenseServer = LicenseServer.start(0, keyStore);
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", LicenseServer.PASSWORD);
        licenseUrl = "https://localhost:" + licenseServer.getAddress().getPort();
    }

    @BeforeEach
    void enable() throws Exception {
        handler.setEncoding("UTF-8");
        LOADER_LOG.addHandler(handler);
        Path jar = Files.copy(Path.of("target/LtLoader.jar"), plugins.resolve("LtLoader.jar"));
        loader = Bukkit.getPluginManager().loadPlugin(jar.toFile());
        Bukkit.getPluginManager().enablePlugin(loader);
    }

    @AfterEach
    void disable() {
        Bukkit.getPluginManager().disablePlugin(loader);
        LOADER_LOG.removeHandler(handler);
    }

    private void writeConfig(String licenseKey, String publicKey, String server) throws Exception {
        Files.writeString(plugins.resolve("LtLoader/config.yml"), "license-key: \"" + licenseKey
                + "\"\npublic-key: \"" + publicKey + "\"\nlicense-server: \"" + server + "\"\n");
    }

    // Runs ticks at about their real pace, so that async requests can finish meanwhile.
    private void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            Bukkit.getScheduler().tick();
            Thread.sleep(10);
        }
    }

    private String log() {
        handler.flush();
        return log.toString(StandardCharsets.UTF_8);
    }

    @Test
    void firstStartWritesConfigAndWaitsWhileKeysAreBlank() throws Exception {
        Map<String, Object> config = new Yaml().load(Files.readString(plugins.resolve("LtLoader/config.yml")));
        assertEquals(Set.of("license-key", "public-key", "license-server"), config.keySet());
        assertTrue(log().contains("10 dakika bekleniyor"));

        writeConfig("key", "   ", licenseUrl);
        tick(200);
        assertTrue(loader.isEnabled());
        assertFalse(log().contains("Sunucu yanıtı"));
    }

    @Test
    void keysFilledInWhileWaitingAreVerifiedAndRefused() throws Exception {
        writeConfig("key", "not-a-key", licenseUrl);
        tick(300);
        assertFalse(loader.isEnabled());
        assertTrue(log().contains("Sunucu yanıtı: 403"));
        assertFalse(Files.exists(plugins.resolve("LtLoader/payload.jar")));
    }

    @Test
    void plainHttpServerIsRefused() throws Exception {
        writeConfig("key", "not-a-key", "http://localhost:" + licenseServer.getAddress().getPort());
        tick(200);
        assertFalse(loader.isEnabled());
        assertTrue(log().contains("HTTPS kullanmalı"));
    }

    @Test
    void disabledWhileWaitingStartsNoVerification() throws Exception {
        Bukkit.getPluginManager().disablePlugin(loader);
        writeConfig("key", "not-a-key", licenseUrl);
        tick(200);
        assertFalse(log().contains("Sunucu yanıtı"));
    }
}
