// Stand-in for Minecraft's DamageSource (Minecraft is not served by any registry we reach).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/**
 * The entity that caused the damage and the one that dealt it, such as a player and their arrow.
 */
public class DamageSource {
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(Entity causingEntity, Entity directEntity) {
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
    }

    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
}
