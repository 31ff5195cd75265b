// Stand-in for Accessories' mod entry: binds the slot item tags (accessories:<slot>) with the few vanilla items the jobs wear; opens the slots screen.
package io.wispforest.accessories;

import io.wispforest.accessories.client.gui.AccessoriesScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

public final class Accessories {
    public static final String MOD_ID = "accessories";

    public Accessories() {
        // Tags come with the data packs, as the server starts.
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, e -> bindSlotTags());
        bindSlotTags();
    }

    // Flowers worn in the hair.
    private static void bindSlotTags() {
        List<Item> flowers = List.of("poppy", "dandelion", "cornflower").stream().map(Accessories::item).filter(i -> i != null).toList();
        ((MappedRegistry<Item>) BuiltInRegistries.ITEM).bindTag(slotTag("hat"), flowers);
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id));
    }

    // The player is asked which screen to open; the stand-in's only one is the slots screen, opened on his client.
    public static void askPlayerForVariant(ServerPlayer player, LivingEntity target) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null && mc.player.getUUID().equals(player.getUUID())) {
                mc.setScreen(new AccessoriesScreen(target));
            }
        });
    }

    public static TagKey<Item> slotTag(String slot) {
        return new TagKey<>(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(MOD_ID, slot));
    }
}
