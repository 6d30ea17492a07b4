// Part of the stand-in Paper server (see README): a player as the console's join, as, chat and quit
// lines drive them. They play in survival with full food, level 0 and no bed; slot 0 of the
// inventory is the hand.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandinPlayer extends StandinEntity implements Player {
    private final StandinServer server;
    private final String name;
    /** The Bedrock device this player joined from, or null for a Java player. */
    public final String device;
    private final long firstPlayed = System.currentTimeMillis();
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    final Set<Advancement> advancements = ConcurrentHashMap.newKeySet();
    final ItemStack[] storage = new ItemStack[36];
    private final ItemStack[] armor = new ItemStack[4];
    volatile boolean op;
    volatile boolean online;
    volatile boolean playedBefore;
    volatile Location lastDeath;
    volatile long joinedAt;
    volatile long playedMs;
    volatile long diedAt = firstPlayed;
    volatile int deaths;

    StandinPlayer(StandinServer server, String name, String device, Location location) {
        // Java players get the offline-mode UUID; Floodgate gives Bedrock players one whose top half is 0.
        super(EntityType.PLAYER, device == null
                ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))
                : new UUID(0, name.hashCode() & 0xffffffffL), location);
        this.server = server;
        this.name = name;
        this.device = device;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public String getName() {
        return name;
    }

    /** An explicit perm line wins; then ops have everything; then the plugin.yml default applies. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) {
            return set;
        }
        String def = server.permissionDefault(permission);
        return op || def.equals("true") || def.equals("not op");
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    /** Times are in ticks (20 a second); there is no combat, so no kills. */
    @Override
    public int getStatistic(Statistic statistic) {
        long now = System.currentTimeMillis();
        return switch (statistic) {
            case PLAY_ONE_MINUTE -> (int) ((playedMs + (online ? now - joinedAt : 0)) / 50);
            case TIME_SINCE_DEATH -> (int) ((now - diedAt) / 50);
            case DEATHS -> deaths;
            case MOB_KILLS, PLAYER_KILLS -> 0;
        };
    }

    @Override
    public boolean canSee(Player player) {
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return new PlayerInventory() {
            @Override
            public ItemStack[] getStorageContents() {
                return storage.clone();
            }

            @Override
            public ItemStack[] getArmorContents() {
                return armor.clone();
            }

            @Override
            public ItemStack getItemInMainHand() {
                return storage[0] != null ? storage[0] : new ItemStack(Material.AIR);
            }
        };
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public int getFoodLevel() {
        return 20;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public int getPing() {
        return 0;
    }

    @Override
    public Location getRespawnLocation() {
        return null;
    }

    @Override
    public Location getLastDeathLocation() {
        return lastDeath;
    }

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return () -> advancements.contains(advancement);
    }
}
