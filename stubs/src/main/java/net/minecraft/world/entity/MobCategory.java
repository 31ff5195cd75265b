// Stand-in for Minecraft's MobCategory: spawn category of an entity type.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster"),
    CREATURE("creature"),
    WATER_CREATURE("water_creature"),
    MISC("misc");

    private final String name;

    MobCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
