package tr.nortetor.loader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class LtLoader extends JavaPlugin {
    private static final int MAX_PAYLOAD = 12 * 1024 * 1024;
    private volatile boolean stopping;
    private BukkitTask requestTask;
    private BukkitTask leaseTask;
    private BukkitTask setupTask;
    private volatile long lastVerifiedNanos;
    private Plugin payload;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        if (!hasCredentials()) {
            waitForConfiguration();
            return;
        }
        beginVerification();
    }

    private boolean hasCredentials() {
        String license = getConfig().getString("license-key", "");
        String publicKey = getConfig().getString("public-key", "");
        // Blank or whitespace-only values count as missing.
        return license != null && !license.trim().isEmpty()
                && publicKey != null && !publicKey.trim().isEmpty();
    }

    private void waitForConfiguration() {
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10);
        getLogger().warning("Lisans anahtarı ve açık anahtar için 10 dakika bekleniyor.");
        // Runs every 100 ticks, which is 5 seconds at 20 ticks per second, rereading the config
        // each time.
        setupTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (stopping || !isEnabled()) {
                return;
            }
            reloadConfig();
            if (hasCredentials()) {
                // Cancelled before verification starts, so beginVerification runs only once.
                setupTask.cancel();
                setupTask = null;
                beginVerification();
                return;
            }
            // Subtracting before comparing keeps the deadline check correct even if nanoTime
            // values wrap around.
            if (System.nanoTime() - deadline >= 0) {
                getLogger().severe("Yapılandırma tamamlanmadı. Loader ve kendi payload dosyası siliniyor.");
                removeOwnFiles();
                Bukkit.getPluginManager().disablePlugin(this);
            }
        }, 20L * 5L, 20L * 5L);
    }

    private void removeOwnFiles() {
        deleteOwnFile(getDataFolder().toPath().resolve("payload.jar"));
        deleteOwnFile(getFile().toPath());
    }

    private void deleteOwnFile(Path path) {
        try {
            // Only regular files are deleted; symbolic links and directories are left alone.
            if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) Files.delete(path);
        } catch (Exception ex) {
            getLogger().severe("Dosya silinemedi: " + path.getFileName() + " (" + ex.getMessage() + ")");
        }
    }

    private void beginVerification() {
        String endpoint = getConfig().getString("license-server", "https://licensing.example");
        String license = getConfig().getString("license-key", "").trim();
        String publicKey = getConfig().getString("public-key", "").trim();
        requestTask = Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                byte[] data = download(endpoint, license, publicKey);
                // Set before the stopping check, so the offline grace period starts from the last
                // successful, signature-checked download.
                lastVerifiedNanos = System.nanoTime();
                if (stopping || !isEnabled()) return;
                // Loading and enabling plugins is handed back to the main thread.
                Bukkit.getScheduler().runTask(this, () -> activate(data));
            } catch (Exception ex) {
                getLogger().severe("Lisans doğrulaması veya payload yüklemesi başarısız: " + ex.getMessage());
                if (!stopping && isEnabled()) {
                    Bukkit.getScheduler().runTask(this, () -> Bukkit.getPluginManager().disablePlugin(this));
                }
            }
        });
    }

    private byte[] download(String endpoint, String license, String publicKey) throws Exception {
        URL url = new URL(endpoint.replaceAll("/+$", "") + "/api/loader/payload");
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IllegalArgumentException("Lisans sunucusu HTTPS kullanmalı.");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        // A 3xx answer is not followed and then fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + license);
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IllegalStateException("Sunucu yanıtı: " + status);
            }
            String signatureHeader = connection.getHeaderField("X-Lt-Signature");
            if (signatureHeader == null) {
                throw new IllegalStateException("Payload imzası eksik.");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never grows past MAX_PAYLOAD.
                    if (output.size() + count > MAX_PAYLOAD) {
                        throw new IllegalStateException("Payload boyutu aşıldı.");
                    }
                    output.write(buffer, 0, count);
                }
            }
            byte[] payloadBytes = output.toByteArray();
            // Whitespace is removed because the basic Base64 decoder rejects it, which lets the
            // key span several lines in the config.
            byte[] keyBytes = Base64.getDecoder().decode(publicKey.replaceAll("\\s", ""));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes)));
            verifier.update(payloadBytes);
            // A malformed header makes decode throw, and that is reported like any other failure
            // by the caller.
            if (!verifier.verify(Base64.getDecoder().decode(signatureHeader))) {
                throw new SecurityException("Payload imzası geçersiz.");
            }
            return payloadBytes;
        } finally {
            connection.disconnect();
        }
    }

    private void activate(byte[] bytes) {
        if (stopping || !isEnabled()) return;
        try {
            // Refuses to load when a plugin with this name is already present.
            if (Bukkit.getPluginManager().getPlugin("LtAntiElytraTarget") != null) {
                throw new IllegalStateException("LtAntiElytraTarget zaten yüklü.");
            }
            Files.createDirectories(getDataFolder().toPath());
            Path destination = getDataFolder().toPath().resolve("payload.jar");
            // The temp file sits in the data folder, so the move stays on one file system and
            // payload.jar is never left half written.
            Path temp = Files.createTempFile(getDataFolder().toPath(), "payload-", ".tmp");
            try {
                Files.write(temp, bytes);
                Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // Removes the temp file if the write or move failed; after a successful move it is
                // a no-op.
                Files.deleteIfExists(temp);
            }
            payload = Bukkit.getPluginManager().loadPlugin(destination.toFile());
            if (payload == null) throw new IllegalStateException("Payload yüklenemedi.");
            Bukkit.getPluginManager().enablePlugin(payload);
            if (!payload.isEnabled()) throw new IllegalStateException("Payload etkinleştirilemedi.");
            getLogger().info("Lisans doğrulandı ve LtAntiElytraTarget etkinleştirildi.");
            startLeaseChecks();
        } catch (Exception ex) {
            getLogger().severe("Payload etkinleştirilemedi: " + ex.getMessage());
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    private void startLeaseChecks() {
        String endpoint = getConfig().getString("license-server", "https://licensing.example");
        String license = getConfig().getString("license-key", "").trim();
        // First check and every later one run 6000 ticks apart, which is 5 minutes at 20 ticks per
        // second.
        leaseTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            if (stopping || !isEnabled()) return;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(endpoint.replaceAll("/+$", "") + "/api/loader/status");
                if (!"https".equalsIgnoreCase(url.getProtocol())) throw new IllegalArgumentException("HTTPS gerekli");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(20_000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Authorization", "Bearer " + license);
                int status = connection.getResponseCode();
                // Only 401 and 403 disable at once; any other status or an exception falls back to
                // the 24-hour grace check.
                if (status == 401 || status == 403) disableForLicense("Lisans iptal edilmiş veya süresi dolmuş.");
                else if (status == 200) lastVerifiedNanos = System.nanoTime();
                else checkOfflineGrace();
            } catch (Exception ex) {
                checkOfflineGrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, 20L * 60L * 5L, 20L * 60L * 5L);
    }

    // Disables the plugin once the license server has not confirmed the lease for 24 hours.
    private void checkOfflineGrace() {
        long elapsed = System.nanoTime() - lastVerifiedNanos;
        // A negative elapsed value is treated as expired, so the 24-hour grace can only be
        // extended by a 200 status answer, never by clock oddities.
        if (elapsed < 0 || elapsed >= TimeUnit.HOURS.toNanos(24)) {
            disableForLicense("Lisans sunucusuna 24 saattir ulaşılamıyor.");
        }
    }

    private void disableForLicense(String reason) {
        if (stopping || !isEnabled()) return;
        // Rechecked on the main thread, because the state may change between scheduling and
        // running.
        Bukkit.getScheduler().runTask(this, () -> {
            if (stopping || !isEnabled()) return;
            getLogger().severe(reason);
            Bukkit.getPluginManager().disablePlugin(this);
        });
    }

    @Override
    public void onDisable() {
        // Set first, so in-flight async tasks see the loader is stopping and schedule nothing new.
        stopping = true;
        if (setupTask != null) setupTask.cancel();
        if (requestTask != null) requestTask.cancel();
        if (leaseTask != null) leaseTask.cancel();
        if (payload != null && payload.isEnabled()) Bukkit.getPluginManager().disablePlugin(payload);
    }
}
