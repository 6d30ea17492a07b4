/*
 * Reports whether a player joined through Floodgate and, if so, which device they use, reaching
 * the Floodgate API only through reflection. init resolves the API instance and two of its methods
 * once and caches them in static fields. isBedrock, device and describe all rely on that cache.
 * When the plugin or API is absent, isBedrock treats a UUID whose upper 64 bits are zero as
 * Bedrock, and device yields null.
 */
package dev.lorenzo.askai;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Bedrock/Floodgate player detection via reflection, so Floodgate stays optional. Without
 * Floodgate, a UUID with most-significant-bits == 0 is taken as a Bedrock player.
 */
final class Bedrock {

    private static Object api;
    private static Method isFloodgatePlayer;
    private static Method getPlayer;
    /**
     * Set before any lookup, so the plugin check and reflection run at most once, even when they
     * fail.
     */
    private static boolean tried;

    private Bedrock() {
    }

    private static void init() {
        if (tried) {
            return;
        }
        tried = true;
        if (Bukkit.getPluginManager().getPlugin("floodgate") == null) {
            return;
        }
        try {
            Class<?> c = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            api = c.getMethod("getInstance").invoke(null);
            isFloodgatePlayer = c.getMethod("isFloodgatePlayer", UUID.class);
            getPlayer = c.getMethod("getPlayer", UUID.class);
        } catch (Throwable t) {
            // Clearing api makes every later call skip Floodgate, even if some methods were
            // resolved before the failure.
            api = null;
        }
    }

    static boolean isBedrock(Player p) {
        init();
        if (api != null) {
            try {
                return (boolean) isFloodgatePlayer.invoke(api, p.getUniqueId());
            } catch (Throwable t) {
                // fall through to heuristic
            }
        }
        // A UUID whose first sixteen hex digits are all zero yields 0L here.
        return p.getUniqueId().getMostSignificantBits() == 0L;
    }

    /** Best-effort device string or null. */
    static String device(Player p) {
        init();
        if (api == null) {
            return null;
        }
        try {
            Object fp = getPlayer.invoke(api, p.getUniqueId());
            if (fp == null) {
                return null;
            }
            Object os = fp.getClass().getMethod("getDeviceOs").invoke(fp);
            String s = os == null ? null : os.toString();
            // A device reported as "unknown", in any letter case, counts as no device, so describe
            // leaves out the " on ..." part.
            return s != null && !s.equalsIgnoreCase("unknown") ? s : null;
        } catch (Throwable t) {
            return null;
        }
    }

    static String describe(Player p) {
        if (!isBedrock(p)) {
            return "Java Edition";
        }
        String d = device(p);
        // Example: a Floodgate player whose device string is "Android" gives "Bedrock Edition on
        // Android (via Geyser)". Without a device string the result is "Bedrock Edition (via
        // Geyser)".
        return "Bedrock Edition" + (d != null ? " on " + d : "") + " (via Geyser)";
    }
}
