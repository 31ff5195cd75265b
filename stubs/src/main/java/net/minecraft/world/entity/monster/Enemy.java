// Stand-in for Minecraft's Enemy: marks a mob as hostile by nature.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
