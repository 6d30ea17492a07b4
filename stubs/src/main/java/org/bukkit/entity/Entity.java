// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;

/**
 * Unlike Paper's Entity, this one is not a CommandSender.
 */
public interface Entity {
    EntityType getType();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    Component customName();

    List<Entity> getNearbyEntities(double x, double y, double z);

    List<MetadataValue> getMetadata(String metadataKey);
}
