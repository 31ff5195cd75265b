// Stand-in for Minecraft's Tier: durability, dig speed and damage bonus of a tool material.
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();
}
