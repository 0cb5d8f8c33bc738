// Stand-in for Minecraft's Player (Minecraft is not served by any registry we reach).
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
    protected Player(EntityType<?> type) {
        super(type);
    }
}
