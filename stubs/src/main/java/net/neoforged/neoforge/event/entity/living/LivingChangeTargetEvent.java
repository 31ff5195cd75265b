// Stand-in for NeoForge's LivingChangeTargetEvent: posted when a mob picks a new target, which listeners may replace.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

import org.jetbrains.annotations.Nullable;

public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    @Nullable
    private LivingEntity newTarget;

    /**
     * No target type is recorded here. NeoForge's event also tells mob targets from behavior
     * targets.
     */
    public LivingChangeTargetEvent(LivingEntity entity, @Nullable LivingEntity originalTarget) {
        super(entity);
        this.newTarget = originalTarget;
    }

    @Nullable
    public LivingEntity getNewAboutToBeSetTarget() {
        return newTarget;
    }

    public void setNewAboutToBeSetTarget(@Nullable LivingEntity newTarget) {
        this.newTarget = newTarget;
    }
}
