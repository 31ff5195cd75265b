// Stand-in for Minecraft Comes Alive's mod entry: registers the engagement and wedding rings the companion mod recognises by id.
package net.mca;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class MCA {
    public static final String MOD_ID = "mca";
    private static final String[] RINGS = {"engagement_ring", "engagement_ring_rg", "wedding_ring", "wedding_ring_rg"};

    public MCA() {
        for (String id : RINGS) {
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(MOD_ID, id), new Item(new Item.Properties().stacksTo(1)));
        }
    }
}
