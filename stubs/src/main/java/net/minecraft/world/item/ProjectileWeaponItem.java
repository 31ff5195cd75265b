// Stand-in for Minecraft's ProjectileWeaponItem: base of weapons that shoot ammunition.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    /**
     * Declares none of the game's abstract ammunition methods, so subclasses need not supply
     * projectiles or range.
     */
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }
}
