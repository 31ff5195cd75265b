// Stand-in for Minecraft's AxeItem: digs wood and serves as a weapon.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

/**
 * No log stripping on useOn here, unlike Minecraft's axe.
 */
public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, Item.Properties properties) {
        super(tier, BlockTags.MINEABLE_WITH_AXE, properties);
    }
}
