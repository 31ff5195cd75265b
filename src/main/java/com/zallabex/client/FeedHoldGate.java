package com.zallabex.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.zallabex.compat.MelodiesCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.feeding.FeedHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Keeps a held use button from feeding the companion over and over.
 * <p>
 * Minecraft repeats the use action while the button is held. With food in hand and the companion under the cursor, only
 * the press that starts a hold feeds; the repeats of that hold are cancelled. A hold that started somewhere else never
 * feeds: its use sees a miss instead, so the item is used as it would be anywhere else. The hold ends when the use
 * button comes back up.
 */
@EventBusSubscriber(modid = "zallabex", value = Dist.CLIENT)
public final class FeedHoldGate {

    private FeedHoldGate() {
    }

    /** A hold is in progress: set at its first use, cleared when the button comes back up. */
    private static boolean holdSpent = false;
    /** The hold in progress has already fed the companion. */
    private static boolean holdFed = false;
    /** The current use is the one that started the hold. */
    private static boolean opensHold = false;

    /** A use of the use button. Only the main-hand round decides whether it starts a hold, so the off-hand round of the same press is not counted again. */
    @SubscribeEvent
    public static void onUseTriggered(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) {
            return;
        }
        // opensHold is true only for the first main-hand use after a release. The off-hand round
        // of the same press keeps that value.
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            opensHold = !holdSpent;
            holdSpent = true;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Any other target leaves the hold marked as spent, so moving onto the companion later in
        // the same hold ends in the miss branch below.
        if (!(mc.hitResult instanceof EntityHitResult hit) || !(hit.getEntity() instanceof WhispersEntity companion)) {
            return;
        }
        // A companion holding an instrument answers Immersive Melodies' own interaction: step back and let it through.
        if (MelodiesCompat.holdsInstrument(companion)) {
            return;
        }
        ItemStack held = mc.player.getItemInHand(event.getHand());
        if (!FeedHandler.offers(held)) {
            return;
        }
        // Not cancelled: this use goes through as usual.
        if (opensHold) {
            // The press that starts the hold feeds.
            holdFed = true;
            return;
        }
        if (holdFed) {
            // This hold already fed: its repeats do nothing.
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }
        // The hold did not start on the companion: let it see a miss.
        Vec3 eye = mc.player.getEyePosition();
        // Replacing the hit result makes this use act as if it pointed at nothing, so the item
        // behaves as it would elsewhere.
        mc.hitResult = BlockHitResult.miss(eye, Direction.UP, BlockPos.containing(eye));
    }

    /** The use button coming back up ends a hold. */
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (event.getAction() == InputConstants.RELEASE
                && Minecraft.getInstance().options.keyUse.matchesMouse(event.getButton())) {
            endHold();
        }
    }

    /** The same, for a use button bound to the keyboard. */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        if (event.getAction() == InputConstants.RELEASE
                && Minecraft.getInstance().options.keyUse.matches(event.getKey(), event.getScanCode())) {
            endHold();
        }
    }

    /** A release swallowed by a screen would otherwise leave a hold standing: end it once the key is no longer down. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // This also runs while a screen is open, so a hold never outlives the key being up by more
        // than a tick.
        if (!Minecraft.getInstance().options.keyUse.isDown()) {
            endHold();
        }
    }

    /**
     * opensHold is not cleared here; the next main-hand use sets it again.
     */
    private static void endHold() {
        holdSpent = false;
        holdFed = false;
    }
}
