// Stand-in for Minecraft's DimensionType: only whether the dimension has a roof over it.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling) {
}
