// Stand-in for NeoForge's LivingKnockBackEvent: posted before a living entity is knocked back; cancelling stops it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingKnockBackEvent extends LivingEvent implements ICancellableEvent {
    /**
     * Strength cannot be changed here, unlike NeoForge's setStrength.
     */
    protected float strength;

    public LivingKnockBackEvent(LivingEntity target, float strength) {
        super(target);
        this.strength = strength;
    }

    public float getStrength() {
        return strength;
    }
}
