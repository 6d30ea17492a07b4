// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.entity;

import org.bukkit.block.Block;

public interface LivingEntity extends Entity {
    double getHealth();

    Block getTargetBlockExact(int maxDistance);

    Entity getTargetEntity(int maxDistance);
}
