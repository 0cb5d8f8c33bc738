// Stand-in for Minecraft's LivingEntity (Minecraft is not served by any registry we reach).
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<?> type) {
        super(type);
    }
}
