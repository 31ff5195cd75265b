/*
 * Declares the mod's three client key mappings, registers them when the registration event fires,
 * and once per client tick drains each key's queued presses before advancing the per-tick clocks
 * of speech-to-text, the IME guard and two hub screens. Presses are handled only while a player
 * exists; the clocks run on every tick.
 */
package com.zallabex.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.zallabex.client.hub.BuildConfirmScreen;
import com.zallabex.client.hub.GestureAskScreen;
import com.zallabex.client.hub.GestureWheelScreen;
import com.zallabex.net.packets.HubQueryPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "zallabex", value = Dist.CLIENT)
public final class KeyBindings {

    /**
     * The IN_GAME context makes the key count only while no screen is open, so its default V does
     * not clash with keys bound inside menus.
     */
    public static final KeyMapping STT_TOGGLE = new KeyMapping(
            "key.zallabex.stt_toggle",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,
            "key.categories.zallabex");

    public static final KeyMapping HUB = new KeyMapping(
            "key.zallabex.hub",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.zallabex");

    /** Opens the gesture wheel. */
    public static final KeyMapping GESTURE_WHEEL = new KeyMapping(
            "key.zallabex.gesture_wheel",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.zallabex");

    private KeyBindings() {}

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Mappings not registered here never show in the controls screen and never report clicks.
        event.register(STT_TOGGLE);
        event.register(HUB);
        event.register(GESTURE_WHEEL);
    }

    /**
     * Reads the three keys once per client tick: the hub key asks the server for a hub snapshot
     * (the hub opens when it arrives), the gesture key opens the wheel while no screen is open,
     * the STT key toggles listening. Then the client-side clocks run.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // Each loop drains every press queued since the last tick, so two quick presses send
            // two hub queries.
            while (HUB.consumeClick()) {
                PacketDistributor.sendToServer(new HubQueryPayload());
            }
            while (GESTURE_WHEEL.consumeClick()) {
                // A press made while a screen is open is still consumed and simply dropped, so it
                // does not replay once the screen closes.
                if (mc.screen == null) mc.setScreen(new GestureWheelScreen());
            }
            while (STT_TOGGLE.consumeClick()) {
                SttController.toggle();
            }
        }
        // These clocks run outside the player check, so polling and timeouts keep going on title
        // and loading screens.
        SttController.clientTick();
        ImeGuard.clientTick();
        BuildConfirmScreen.clientTick();
        GestureAskScreen.clientTick();
    }
}
