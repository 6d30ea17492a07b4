// Part of the stand-in Paper server (see README): a living entity in a world, a player or a
// summoned mob. It has full health and looks along its yaw and pitch from eye height; a mob stands
// where it was summoned. Zombies, skeletons and creepers are monsters; a villager is an adult with no
// profession.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;
import org.bukkit.metadata.MetadataValue;

class StandinEntity implements LivingEntity {
    private final EntityType type;
    private final UUID id;
    volatile Location location;

    StandinEntity(EntityType type, UUID id, Location location) {
        this.type = type;
        this.id = id;
        this.location = location;
    }

    static StandinEntity spawn(EntityType type, Location at) {
        return switch (type) {
            case ZOMBIE, SKELETON, CREEPER -> new Hostile(type, at);
            case VILLAGER -> new Trader(at);
            default -> new StandinEntity(type, UUID.randomUUID(), at);
        };
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return id;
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

    /** The mobs and online players in this world within the box around this entity. */
    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> all = new ArrayList<>(((StandinWorld) getWorld()).mobs);
        all.addAll(Bukkit.getOnlinePlayers());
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

    static final class Hostile extends StandinEntity implements Monster {
        Hostile(EntityType type, Location location) {
            super(type, UUID.randomUUID(), location);
        }
    }

    static final class Trader extends StandinEntity implements Villager {
        Trader(Location location) {
            super(EntityType.VILLAGER, UUID.randomUUID(), location);
        }

        @Override
        public Profession getProfession() {
            return () -> NamespacedKey.minecraft("none");
        }

        @Override
        public int getVillagerLevel() {
            return 1;
        }

        @Override
        public boolean isAdult() {
            return true;
        }
    }
}
