// Stand-in for the PlaceholderAPI plugin's API, present when the stand-in server is started with
// --plugins PlaceholderAPI (see README): it fills in %player_name%, %player_world%, %player_health%
// and %player_level% from the player, and leaves any other placeholder as it is.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%player_([a-z]+)%");

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        return m.replaceAll(r -> Matcher.quoteReplacement(switch (r.group(1)) {
            case "name" -> player.getName();
            case "world" -> player instanceof Player p ? p.getWorld().getName() : r.group();
            case "health" -> player instanceof Player p ? String.valueOf((int) p.getHealth()) : r.group();
            case "level" -> player instanceof Player p ? String.valueOf(p.getLevel()) : r.group();
            default -> r.group();
        }));
    }
}
