// Part of the stand-in Paper server (see README): a summoned mob. It stands where it was summoned,
// with full health; zombies, skeletons and creepers are monsters, a villager is an adult with no
// profession.
package standin;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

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

class Mob implements LivingEntity {
    private final EntityType type;
    private final Location location;
    private final UUID id = UUID.randomUUID();

    Mob(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    static Mob spawn(EntityType type, Location at) {
        return switch (type) {
            case ZOMBIE, SKELETON, CREEPER -> new Hostile(type, at);
            case VILLAGER -> new Trader(at);
            default -> new Mob(type, at);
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

    /** Mobs don't look around, so they find nothing nearby and target nothing. */
    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return List.of();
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
        return null;
    }

    @Override
    public Entity getTargetEntity(int maxDistance) {
        return null;
    }

    static final class Hostile extends Mob implements Monster {
        Hostile(EntityType type, Location location) {
            super(type, location);
        }
    }

    static final class Trader extends Mob implements Villager {
        Trader(Location location) {
            super(EntityType.VILLAGER, location);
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
