// Stand-in for Minecraft's BlockSetType: the named material set of doors, trapdoors and buttons.
package net.minecraft.world.level.block.state.properties;

/**
 * Minecraft's record also holds sounds and pressure-plate settings.
 */
public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType IRON = new BlockSetType("iron", false);
    public static final BlockSetType OAK = new BlockSetType("oak", true);
    public static final BlockSetType SPRUCE = new BlockSetType("spruce", true);
    public static final BlockSetType CHERRY = new BlockSetType("cherry", true);
}
