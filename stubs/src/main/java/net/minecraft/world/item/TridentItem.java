// Stand-in for Minecraft's TridentItem: the trident weapon.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }
}
