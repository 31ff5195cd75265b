// Stand-in for Minecraft's MapColor: the colour a block shows on maps.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor WOOL = new MapColor(3, 0xC7C7C7);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor GOLD = new MapColor(30, 0xFAEE4D);
    public static final MapColor PODZOL = new MapColor(34, 0x815631);
    public static final MapColor NETHER = new MapColor(35, 0x700200);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(36, 0xD1B1A1);
    public static final MapColor TERRACOTTA_GRAY = new MapColor(43, 0x392923);

    public final int id;
    public final int col;

    /**
     * The constructor stores nothing in an id-indexed table in this stub. Minecraft's MapColor
     * constructor fills the array that byId reads.
     */
    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
