// Stand-in for Minecraft's StairsShape: a straight stair or one of its corner shapes.
package net.minecraft.world.level.block.state.properties;

public enum StairsShape {
    STRAIGHT,
    INNER_LEFT,
    INNER_RIGHT,
    OUTER_LEFT,
    OUTER_RIGHT
}
