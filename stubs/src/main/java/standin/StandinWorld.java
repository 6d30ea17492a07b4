// Part of the stand-in Paper server (see README): a flat world. The top solid block is at y=63,
// sky light is 15 above the ground and 0 under it, there is no block light, weather stays clear and
// no structures or slime chunks exist. Time runs from 1000 at start, 20 ticks a second.
package standin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.generator.structure.GeneratedStructure;

/**
 * A flat world in which block type and light are worked out from the block's y against GROUND and
 * the environment, and time comes from wall-clock milliseconds since construction.
 */
public final class StandinWorld implements World {
    static final int GROUND = 63;
    private static final Map<GameRule<?>, Object> RULES = Map.of(GameRule.KEEP_INVENTORY, false,
            GameRule.MOB_GRIEFING, true, GameRule.NATURAL_REGENERATION, true, GameRule.DO_FIRE_TICK, true,
            GameRule.DO_DAYLIGHT_CYCLE, true, GameRule.DO_INSOMNIA, true, GameRule.PLAYERS_SLEEPING_PERCENTAGE, 100);

    private final String name;
    private final Environment environment;
    private final Material ground;
    private final Biome biome;
    private final long start = System.currentTimeMillis();
    final List<Entity> mobs = new CopyOnWriteArrayList<>();

    StandinWorld(String name, Environment environment, Material ground, String biome) {
        this.name = name;
        this.environment = environment;
        this.ground = ground;
        this.biome = () -> NamespacedKey.minecraft(biome);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public long getFullTime() {
        return 1000 + (System.currentTimeMillis() - start) / 50;
    }

    @Override
    public long getTime() {
        return getFullTime() % 24000;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, GROUND + 1, 0.5);
    }

    @Override
    public boolean isThundering() {
        return false;
    }

    @Override
    public boolean hasStorm() {
        return false;
    }

    @Override
    public Difficulty getDifficulty() {
        return Difficulty.NORMAL;
    }

    @Override
    public boolean isHardcore() {
        return false;
    }

    @Override
    public boolean getPVP() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // A rule missing from RULES gives null in this stub, unlike Paper, which returns the
        // world's current value for any known rule.
        return (T) RULES.get(rule);
    }

    @Override
    public WorldBorder getWorldBorder() {
        return () -> 59_999_968;
    }

    @Override
    public int getViewDistance() {
        return 10;
    }

    @Override
    public int getHighestBlockYAt(Location location) {
        // The location is ignored, unlike Paper, which looks up its column.
        return GROUND;
    }

    @Override
    public Collection<GeneratedStructure> getStructures(int x, int z) {
        return List.of();
    }

    @Override
    public Block getBlockAt(Location l) {
        return new StandinBlock(new Location(this, l.getBlockX(), l.getBlockY(), l.getBlockZ()));
    }

    @Override
    public Chunk getChunkAt(Location location) {
        return () -> false;
    }

    private final class StandinBlock implements Block {
        private final Location at;

        StandinBlock(Location at) {
            this.at = at;
        }

        @Override
        public Material getType() {
            int y = at.getBlockY();
            return y > GROUND ? Material.AIR : y <= -64 ? Material.BEDROCK
                    : y == GROUND || environment != Environment.NORMAL ? ground : Material.STONE;
        }

        @Override
        public Biome getBiome() {
            return biome;
        }

        @Override
        public Location getLocation() {
            return at;
        }

        @Override
        public byte getLightLevel() {
            return (byte) Math.max(getLightFromBlocks(), getLightFromSky());
        }

        @Override
        public byte getLightFromBlocks() {
            return 0;
        }

        @Override
        public byte getLightFromSky() {
            return (byte) (environment == Environment.NORMAL && at.getBlockY() > GROUND ? 15 : 0);
        }
    }
}
