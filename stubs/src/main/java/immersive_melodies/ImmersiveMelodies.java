// Stand-in for Immersive Melodies' mod entry: registers its instruments and data components, plays held instruments each server tick, builds the client sender.
package immersive_melodies;

import immersive_melodies.item.InstrumentItem;
import immersive_melodies.network.Network;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ImmersiveMelodies {
    public static final String MOD_ID = "immersive_melodies";
    private static final String[] INSTRUMENTS = {"lute", "piano", "flute", "vielle", "electric_guitar"};
    private static final AABB EVERYWHERE = new AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7);

    public ImmersiveMelodies() {
        for (String id : INSTRUMENTS) {
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(MOD_ID, id), new InstrumentItem(new Item.Properties()));
        }
        component("playing", InstrumentItem.PLAYING);
        component("melody", InstrumentItem.MELODY);
        component("start_time", InstrumentItem.START_TIME);
        component("paused_time", InstrumentItem.PAUSED_TIME);
        component("tracks", InstrumentItem.TRACKS);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, ImmersiveMelodies::onServerTick);
        Network.initClient();
    }

    private static void component(String name, Object type) {
        Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.fromNamespaceAndPath(MOD_ID, name),
                (net.minecraft.core.component.DataComponentType<?>) type);
    }

    // Every instrument held by a living entity plays on.
    private static void onServerTick(ServerTickEvent.Post event) {
        if (!net.neoforged.fml.ModList.get().isLoaded(MOD_ID)) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (Entity e : level.getEntities((Entity) null, EVERYWHERE, x -> x instanceof LivingEntity)) {
                for (ItemStack stack : ((LivingEntity) e).getHandSlots()) {
                    if (stack.getItem() instanceof InstrumentItem instrument) instrument.tickPlaying(stack, level, e);
                }
            }
        }
    }
}
