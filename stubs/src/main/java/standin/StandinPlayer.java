// Part of the stand-in Paper server (see README): a player as the console's join, as, chat and quit
// lines drive them. They play in survival with full health and food, level 0 and no bed; slot 0 of
// the inventory is the hand; they look along their yaw and pitch from eye height.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;

public final class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final UUID id;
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
    volatile Location location;
    volatile Location lastDeath;
    volatile long joinedAt;
    volatile long playedMs;
    volatile long diedAt = firstPlayed;
    volatile int deaths;

    StandinPlayer(StandinServer server, String name, String device) {
        this.server = server;
        this.name = name;
        this.device = device;
        // Java players get the offline-mode UUID; Floodgate gives Bedrock players one whose top half is 0.
        this.id = device == null
                ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))
                : new UUID(0, name.hashCode() & 0xffffffffL);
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
    public UUID getUniqueId() {
        return id;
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

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Component customName() {
        return null;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> all = new ArrayList<>(((StandinWorld) getWorld()).mobs);
        all.addAll(server.getOnlinePlayers());
        all.removeIf(e -> e == this || e.getWorld() != getWorld()
                || Math.abs(e.getLocation().getX() - location.getX()) > x
                || Math.abs(e.getLocation().getY() - location.getY()) > y
                || Math.abs(e.getLocation().getZ() - location.getZ()) > z);
        return all;
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        return List.of();
    }

    @Override
    public double getHealth() {
        return 20;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        for (double d = 0; d <= maxDistance; d += 0.1) {
            Block b = along(d).getBlock();
            if (!b.getType().isAir()) {
                return b;
            }
        }
        return null;
    }

    /** The first entity whose body (0.6 wide, 1.8 tall) the look line meets before a block does. */
    @Override
    public Entity getTargetEntity(int maxDistance) {
        List<Entity> near = getNearbyEntities(maxDistance, maxDistance, maxDistance);
        for (double d = 0; d <= maxDistance; d += 0.1) {
            Location p = along(d);
            if (!p.getBlock().getType().isAir()) {
                return null;
            }
            for (Entity e : near) {
                Location l = e.getLocation();
                if (Math.abs(p.getX() - l.getX()) <= 0.3 && Math.abs(p.getZ() - l.getZ()) <= 0.3
                        && p.getY() >= l.getY() && p.getY() <= l.getY() + 1.8) {
                    return e;
                }
            }
        }
        return null;
    }

    /** The point d blocks along the look direction from the eyes. */
    private Location along(double d) {
        double yaw = Math.toRadians(location.getYaw());
        double pitch = Math.toRadians(location.getPitch());
        return new Location(getWorld(), location.getX() - Math.sin(yaw) * Math.cos(pitch) * d,
                location.getY() + 1.62 - Math.sin(pitch) * d, location.getZ() + Math.cos(yaw) * Math.cos(pitch) * d);
    }
}
