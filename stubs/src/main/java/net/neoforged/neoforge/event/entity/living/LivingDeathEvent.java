// Stand-in for NeoForge's LivingDeathEvent (NeoForge is not served by any registry we reach).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Posted when a living entity dies.
 */
public class LivingDeathEvent extends LivingEvent {
    /**
     * Not cancellable here, unlike NeoForge.
     */
    private final DamageSource source;

    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() {
        return source;
    }
}
