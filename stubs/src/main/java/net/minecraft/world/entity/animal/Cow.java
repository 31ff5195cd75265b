// Stand-in for Minecraft's Cow: a cow (here straight on PathfinderMob) that drops 1-3 beef and 0-2 leather when killed.
package net.minecraft.world.entity.animal;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Cow extends PathfinderMob {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.2F);
    }

    @Override
    protected void dropFromLootTable(DamageSource source, boolean hitByPlayer) {
        // The game's loot table also cooks the beef for a burning cow and adds a looting bonus;
        // neither happens here.
        spawnAtLocation(new ItemStack(Items.BEEF, 1 + random.nextInt(3)));
        int leather = random.nextInt(3);
        if (leather > 0) {
            spawnAtLocation(new ItemStack(Items.LEATHER, leather));
        }
    }
}
