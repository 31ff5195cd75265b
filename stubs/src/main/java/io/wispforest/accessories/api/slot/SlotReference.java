// Stand-in for Accessories' SlotReference: which entity, slot and index an accessory sits in.
package io.wispforest.accessories.api.slot;

import net.minecraft.world.entity.LivingEntity;

public record SlotReference(LivingEntity entity, String slotName, int slot) {
}
