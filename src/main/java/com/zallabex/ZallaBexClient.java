package com.zallabex;

import com.zallabex.entity.SeatRenderer;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.entity.WhispersRenderer;
import com.zallabex.inventory.CompanionScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

// This class will not load on dedicated servers. Accessing client side code from here is safe.
@Mod(value = ZallaBex.MODID, dist = Dist.CLIENT)
// You can use EventBusSubscriber to automatically register all static methods in the class annotated with @SubscribeEvent
@EventBusSubscriber(modid = ZallaBex.MODID, value = Dist.CLIENT)
public class ZallaBexClient {
    /**
     * Only constructed on the physical client. The generated screen lists the specs registered
     * through this container, which here means Config.SPEC.
     */
    public ZallaBexClient(ModContainer container) {
        // Allows NeoForge to create a config screen for this mod's configs.
        // The config screen is accessed by going to the Mods screen > clicking on your mod > clicking on config.
        // Do not forget to add translations for your config options to the en_us.json file.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    /**
     * Minecraft.getInstance() can be used here because this class is loaded only on the client.
     */
    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        // Some client setup code
        ZallaBex.LOGGER.info("HELLO FROM CLIENT SETUP");
        // Log the player name when on client
        ZallaBex.LOGGER.info("MINECRAFT NAME >> {}", Minecraft.getInstance().getUser().getName());
    }

    // Register our menu's screen against the MenuType we registered server-side.
    @SubscribeEvent
    static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // Links the menu type to its screen. Without it, a CompanionMenu opened by the server
        // shows no screen on the client.
        event.register(ZallaBex.COMPANION_MENU.get(),
                (menu, inv, title) -> new CompanionScreen(menu, inv, title));
    }

    // Renderers for the companion and seat entities.
    @SubscribeEvent
    static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Every entity type the client tracks needs a renderer, and that includes the tiny seat,
        // which is tracked within 8 blocks.
        event.registerEntityRenderer(ZallaBex.WHISPERS_COMPANION.get(),
            WhispersRenderer::new);
        event.registerEntityRenderer(ZallaBex.SEAT.get(),
            SeatRenderer::new);
    }

    // Reload the companion's looks on a resource reload (F3+T) so local edits show up
    // without a full client restart.
    @SubscribeEvent
    static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast picks the single-method reload interface so the lambda can be used as a
        // listener. The resource manager argument is ignored; the looks are simply reloaded.
        event.registerReloadListener((ResourceManagerReloadListener) rm ->
                WhispersRenderer.reloadLooks());
    }

    // Attach simplehats's HatLayer to our renderer so worn hats are painted on her body.
    // Reflective so simplehats stays an optional dependency — it runs only while simplehats
    // is loaded, and a missing/renamed class only logs a warning.
    @SubscribeEvent
    static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Returning early here means the class lookup below never happens when simplehats is
        // absent.
        if (!ModList.get().isLoaded("simplehats")) return;
        try {
            EntityRenderer<WhispersEntity> base =
                event.getRenderer(ZallaBex.WHISPERS_COMPANION.get());
            // If another renderer has replaced ours for this type, nothing is attached.
            if (!(base instanceof WhispersRenderer wr)) return;
            // The layer's parent is our renderer, so the hat follows this model's poses.
            Object layer = Class.forName("fonnymunkey.simplehats.client.hat.HatLayer")
                .getConstructor(RenderLayerParent.class)
                .newInstance(wr);
            // Generics are erased, so this cast checks nothing at runtime. A layer with other type
            // parameters would fail while rendering, not here.
            @SuppressWarnings("unchecked")
            RenderLayer<WhispersEntity, PlayerModel<WhispersEntity>> typed =
                (RenderLayer<WhispersEntity, PlayerModel<WhispersEntity>>) layer;
            wr.attachExternalLayer(typed);
            ZallaBex.LOGGER.info("[Whispers][accessories] simplehats HatLayer attached to companion renderer");
        } catch (Throwable t) {
            // Only the exception's toString is logged, not the stack trace.
            ZallaBex.LOGGER.warn("[Whispers][accessories] simplehats HatLayer attach failed: {}",
                t.toString());
        }
    }
}
