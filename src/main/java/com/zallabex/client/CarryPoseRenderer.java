package com.zallabex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.interaction.PlayerBonds;
import com.zallabex.net.packets.GestureKind;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Lays a carried player across the carrier's arms instead of leaving them standing on the carrier: turned sideways to the
 * carrier, reclined, and lifted a little.
 * <p>
 * Applies both to a player carried by the companion and to a player carried by another player.
 */
@EventBusSubscriber(modid = "zallabex", value = Dist.CLIENT)
public final class CarryPoseRenderer {

    /** How far the carried body is turned away from the carrier's facing. */
    private static final float SIDE_DEGREES = 90.0f;
    /** How far the carried body leans back. */
    private static final float RECLINE_DEGREES = 40.0f;
    /** Extra height on top of the pivot, so the body rests above the arms. */
    private static final float LIFT = 0.1f;
    /** Height of the pivot the body is turned around. */
    private static final float PIVOT_Y = 0.6f;

    private CarryPoseRenderer() {
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        // The carrier is either the companion (unless its gesture is 1) or another player whose bond is a carry.
        LivingEntity carrier;
        // A companion seat with gesture 1 leaves the player drawn as usual.
        if (player.getVehicle() instanceof WhispersEntity seat) {
            if (seat.getGesture() == 1) {
                return;
            }
            carrier = seat;
        } else if (player.getVehicle() instanceof Player seat
                && PlayerBonds.kindOf(seat) == GestureKind.CARRY.ordinal()) {
            carrier = seat;
        } else {
            return;
        }
        float partialTick = event.getPartialTick();

        // Both body turns, interpolated across the wrap at the seam.
        float playerYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        // rotLerp takes the short way around. From 350 to 10 at half a tick it gives 0, not 180.
        float carrierYaw = Mth.rotLerp(partialTick, carrier.yBodyRotO, carrier.yBodyRot);

        // The net lift is 0.7 up and 0.6 back down, so the body sits 0.1 higher, while both turns
        // happen around the point 0.6 up.
        PoseStack poseStack = event.getPoseStack();
        // Up to the pivot, plus a little lift.
        poseStack.translate(0.0f, PIVOT_Y + LIFT, 0.0f);

        // Sideways to the carrier's facing, then leaning back.
        poseStack.mulPose(Axis.YP.rotationDegrees((180.0f - carrierYaw) - SIDE_DEGREES));
        // This comes after the sideways turn, so the lean is about the already turned body's axis.
        // Swapping the two steps changes the pose.
        poseStack.mulPose(Axis.XP.rotationDegrees(RECLINE_DEGREES));

        // Undo the player's own body turn, which the renderer applies after this.
        poseStack.mulPose(Axis.YP.rotationDegrees(-(180.0f - playerYaw)));

        // Back down from the pivot.
        poseStack.translate(0.0f, -PIVOT_Y, 0.0f);
    }
}
