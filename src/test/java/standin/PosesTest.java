package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** I4 poses: a player carried by another is drawn laid across the arms (turned and reclined). */
class PosesTest {
    @Test
    void aCarriedPlayerIsDrawnReclined(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            Matrix4f[] drawn = new Matrix4f[1];
            NeoForge.EVENT_BUS.addListener((RenderPlayerEvent.Post e) -> {
                if (e.getEntity().getGameProfile().getName().equals("Bob")) {
                    drawn[0] = new Matrix4f(e.getPoseStack().last().pose());
                }
            });
            g.run("!login Bob");
            g.tick(5);
            assertTrue(drawn[0] != null, "Bob was never drawn");
            assertEquals(1.0F, drawn[0].m11(), 1.0E-4F, "standing Bob drawn turned");
            // Dev offers Bob a carry on the gesture wheel (the lower-left slice) and Bob accepts.
            g.run("!look Bob");
            g.run("!keydown zallabex.gesture_wheel");
            g.tick(3);
            g.run("!mouse 178 169");
            g.tick(1);
            g.run("!keyup zallabex.gesture_wheel");
            g.tick(5);
            g.run("!as Bob !click Accept");
            ServerPlayer bob = g.server().getPlayerList().getPlayers().stream()
                    .filter(x -> x.getGameProfile().getName().equals("Bob")).findFirst().orElseThrow();
            assertTrue(g.tickUntil(() -> bob.getVehicle() == g.player(), 40), "no carry bond");
            g.tick(1);
            // The 40 degree recline about the turned body's axis leaves cos(40) on the up axis.
            assertEquals((float) Math.cos(Math.toRadians(40)), drawn[0].m11(), 1.0E-3F, "carried Bob not reclined");
        }
    }
}
