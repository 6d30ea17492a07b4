// Stand-in for the Floodgate plugin's API, present when the stand-in server is started with
// --plugins floodgate (see README): the players who joined with "bedrock <device>" are Floodgate's.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;

import standin.StandinPlayer;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return getPlayer(uuid) != null;
    }

    /** The Bedrock player with this UUID, or null. */
    public FloodgatePlayer getPlayer(UUID uuid) {
        return Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.getUniqueId().equals(uuid) && ((StandinPlayer) p).device != null)
                .map(p -> new FloodgatePlayer(((StandinPlayer) p).device)).findFirst().orElse(null);
    }

    public static final class FloodgatePlayer {
        private final String deviceOs;

        FloodgatePlayer(String deviceOs) {
            this.deviceOs = deviceOs;
        }

        public String getDeviceOs() {
            return deviceOs;
        }
    }
}
