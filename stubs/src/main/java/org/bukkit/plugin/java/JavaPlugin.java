// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private LifecycleEventManager<Plugin> lifecycle;
    private FileConfiguration config;
    private boolean enabled;

    /** What Paper's plugin loader hands a plugin; here the stand-in server calls it. */
    public final void init(Server server, PluginMeta meta, File dataFolder, Logger logger,
                           LifecycleEventManager<Plugin> lifecycle) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.lifecycle = lifecycle;
    }

    /** Enabling runs onEnable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            // Disabling only clears the flag here, while Paper's JavaPlugin also runs onDisable.
            if (enabled) {
                onEnable();
            }
        }
    }

    public void onEnable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Unlike Paper, no defaults are taken from the config.yml in the jar, so a key missing
        // from the file on disk gives the caller's default.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a file from the plugin's jar into its data folder; an existing copy stays unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because it already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Paper logs a failed copy and carries on, but this stub throws instead.
            throw new UncheckedIOException(e);
        }
    }
}
