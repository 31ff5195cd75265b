// Stand-in for Pat Pat's PatEntity: one pat in progress on an entity, by whom, for how many more ticks.
package net.lopymine.patpat.entity;

import net.lopymine.patpat.client.config.resourcepack.PlayerConfig;

import net.minecraft.world.entity.LivingEntity;

public final class PatEntity {
    private final LivingEntity entity;
    private final PlayerConfig whoPatted;
    private int ticksLeft;

    public PatEntity(LivingEntity entity, PlayerConfig whoPatted, int ticks) {
        this.entity = entity;
        this.whoPatted = whoPatted;
        this.ticksLeft = ticks;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public PlayerConfig getWhoPatted() {
        return whoPatted;
    }

    // One tick of the animation; false once it is over.
    public boolean tick() {
        return --ticksLeft > 0 && !entity.isRemoved();
    }
}
