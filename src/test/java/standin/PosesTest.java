/*
 * Logs in a second player, watches how the client draws him, and forms a bond through the gesture
 * wheel helper plus an accept click made as him. The carry test reads the pose matrix captured
 * after each render of that player. The hug test reads arm rotations directly from the renderer's
 * player model, then checks on the server that he is held apart from the first player
 * horizontally.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Poses: a player carried by another is drawn laid across the arms (turned and reclined); a hugging player is
 * drawn with both arms round the other, held in front of them (the mod's mixins, woven into the host's classes).
 */
class PosesTest {
    @Test
    void aCarriedPlayerIsDrawnReclined(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // A one-element array lets the listener lambda store into it; a local variable it
            // assigned would have to be effectively final.
            Matrix4f[] drawn = new Matrix4f[1];
            NeoForge.EVENT_BUS.addListener((RenderPlayerEvent.Post e) -> {
                if (e.getEntity().getGameProfile().getName().equals("Bob")) {
                    // The matrix is copied because the pose stack's top entry keeps changing after
                    // the event. Only the second player's latest draw is kept.
                    drawn[0] = new Matrix4f(e.getPoseStack().last().pose());
                }
            });
            g.run("!login Bob");
            g.tick(5);
            assertTrue(drawn[0] != null, "Bob was never drawn");
            // While he stands, the up axis is untouched, so m11 is 1 within 1e-4.
            assertEquals(1.0F, drawn[0].m11(), 1.0E-4F, "standing Bob drawn turned");
            // Dev offers Bob a carry on the gesture wheel (the lower-left slice) and Bob accepts.
            GestureWheelTest.holdAndPick(g, "Bob", "!mouse 178 169");
            g.run("!as Bob !click Accept");
            ServerPlayer bob = g.server().getPlayerList().getPlayers().stream()
                    .filter(x -> x.getGameProfile().getName().equals("Bob")).findFirst().orElseThrow();
            // On the server, the bond shows as the carried player riding the first player.
            assertTrue(g.tickUntil(() -> bob.getVehicle() == g.player(), 40), "no carry bond");
            // One more tick draws a frame with the bond in place before the matrix is read.
            g.tick(1);
            // The 40 degree recline about the turned body's axis leaves cos(40) on the up axis.
            assertEquals((float) Math.cos(Math.toRadians(40)), drawn[0].m11(), 1.0E-3F, "carried Bob not reclined");
        }
    }

    @Test
    void aHuggingPlayerIsDrawnHoldingOnInFront(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("!login Bob");
            ServerPlayer bob = g.server().getPlayerList().getPlayers().stream()
                    .filter(x -> x.getGameProfile().getName().equals("Bob")).findFirst().orElseThrow();
            g.tick(5);
            // The same model object is read before and after the hug, and it holds the rotations
            // set for its most recent draw.
            PlayerModel<?> model = ((PlayerRenderer) g.minecraft().getEntityRenderDispatcher().getRenderer(bob)).getModel();
            // Model part rotations are in radians, and a standing arm has none around Y.
            assertEquals(0.0F, model.rightArm.yRot, 1.0E-4F, "standing Bob's arm turned");
            // Dev offers Bob a hug on the gesture wheel (the top slice) and Bob accepts: Bob holds on to Dev.
            GestureWheelTest.holdAndPick(g, "Bob", "!mouse 213 40");
            g.run("!as Bob !click Accept");
            assertTrue(g.tickUntil(() -> bob.getVehicle() == g.player(), 40), "no hug bond");
            // Two ticks let a frame be drawn with the hug pose applied.
            g.tick(2);
            // Both arms reach round from behind: turned inward, the sleeves with them.
            assertEquals(-0.4F, model.rightArm.yRot, 1.0E-4F, "right arm not round Dev");
            assertEquals(0.4F, model.leftArm.yRot, 1.0E-4F, "left arm not round Dev");
            // The sleeve must follow the arm's xRot exactly, to within 1e-6.
            assertEquals(model.rightArm.xRot, model.rightSleeve.xRot, 1.0E-6F);
            // Held in front of Dev, not seated on his head.
            double apart = Math.hypot(bob.getX() - g.player().getX(), bob.getZ() - g.player().getZ());
            assertTrue(apart > 0.2, "Bob rides on top of Dev (" + apart + ")");
        }
    }
}
