// Stand-in for Minecraft's WaterFluid: water, filled into a water bucket, ticking every 5 ticks.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;

public abstract class WaterFluid extends FlowingFluid {
    @Override
    public Item getBucket() {
        return Items.WATER_BUCKET;
    }

    @Override
    public int getTickDelay(LevelReader level) {
        return 5;
    }

    public static class Source extends WaterFluid {
    }
}
