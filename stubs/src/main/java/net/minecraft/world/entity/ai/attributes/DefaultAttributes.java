// Stand-in for Minecraft's DefaultAttributes: which attribute supplier each living entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    /**
     * Only seven vanilla types have suppliers here, where Minecraft has one for every living type;
     * others throw unless added through put.
     */
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>(
            Map.of(EntityType.PLAYER, Player.createAttributes().build(),
                    EntityType.ZOMBIE, net.minecraft.world.entity.monster.Zombie.createAttributes().build(),
                    EntityType.SKELETON, net.minecraft.world.entity.monster.Skeleton.createAttributes().build(),
                    EntityType.SPIDER, net.minecraft.world.entity.monster.Spider.createAttributes().build(),
                    EntityType.CREEPER, net.minecraft.world.entity.monster.Creeper.createAttributes().build(),
                    EntityType.ENDERMAN, net.minecraft.world.entity.monster.EnderMan.createAttributes().build()));

    static {
        SUPPLIERS.put(EntityType.COW, net.minecraft.world.entity.animal.Cow.createAttributes().build());
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) {
            throw new IllegalStateException("No attributes registered for " + type);
        }
        return supplier;
    }

    // Where the suppliers from NeoForge's EntityAttributeCreationEvent land (the loader calls this).
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
