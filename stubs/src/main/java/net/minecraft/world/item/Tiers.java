// Stand-in for Minecraft's Tiers: the vanilla tool materials and the blocks each is too low to drop.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Unlike Minecraft's Tiers, these carry no enchantment value or repair ingredient; uses, speed and
 * damage bonus match Minecraft's.
 */
public enum Tiers implements Tier {
    WOOD(59, 2.0F, 0.0F, BlockTags.INCORRECT_FOR_WOODEN_TOOL),
    STONE(131, 4.0F, 1.0F, BlockTags.INCORRECT_FOR_STONE_TOOL),
    IRON(250, 6.0F, 2.0F, BlockTags.INCORRECT_FOR_IRON_TOOL),
    DIAMOND(1561, 8.0F, 3.0F, BlockTags.INCORRECT_FOR_DIAMOND_TOOL),
    GOLD(32, 12.0F, 0.0F, BlockTags.INCORRECT_FOR_GOLD_TOOL),
    NETHERITE(2031, 9.0F, 4.0F, BlockTags.INCORRECT_FOR_NETHERITE_TOOL);

    private final int uses;
    private final float speed;
    private final float damage;
    private final TagKey<Block> incorrect;

    Tiers(int uses, float speed, float damage, TagKey<Block> incorrect) {
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.incorrect = incorrect;
    }

    @Override
    public int getUses() {
        return uses;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public float getAttackDamageBonus() {
        return damage;
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        return incorrect;
    }
}
