/*
 * Drives the companion's sit action in a running game and checks where she ends up. A debug
 * command or an aimed command starts the action, and the test ticks until she rides a SeatEntity.
 * It then checks the seat height, and that she stands up and the seat is removed once the player
 * moves away. The second test aims at the sky, so the aim finds no block: she must sit on the
 * ground beside the player and get back up at floor height after a clear. Each test starts its own
 * game in a temporary directory, and try-with-resources shuts it down.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.entity.SeatEntity;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SIT on the ground and on the slab the player aims at; she stands up when the player walks off. */
class SitTest {
    @Test
    void sitsOnGroundThenOnAimedSlab(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            g.run("/whispers debug action sit");
            assertTrue(g.tickUntil(() -> her.getVehicle() instanceof SeatEntity, 200), "she never sat");
            // Both stand on the same floor, so seated she must be lower than the standing player.
            assertTrue(her.getY() < g.player().getY(), "seated lower than standing: " + her.getY());

            g.run("/tp 10 -60 0"); // farther than 8 blocks: she stands up, the seat goes
            assertTrue(g.tickUntil(() -> !her.isPassenger(), 40), "still seated after the player walked off");
            // Two more ticks give the seat time to be removed after she dismounts, before the
            // search below.
            g.tick(2);
            // Looks for any SeatEntity within 20 blocks of her. The null excluded entity means no
            // entity is skipped.
            assertTrue(g.level().getEntities((net.minecraft.world.entity.Entity) null,
                    her.getBoundingBox().inflate(20), e -> e instanceof SeatEntity).isEmpty(), "a seat was left behind");

            g.run("/setblock 13 -60 3 minecraft:oak_slab");
            // Turns the player's view onto the slab, so the "aim" form of the action takes its
            // target from where he looks.
            g.run("!look 13 -60 3");
            g.run("/whispers debug action sit aim");
            assertTrue(g.tickUntil(() -> her.getVehicle() instanceof SeatEntity, 300), "she never sat on the slab");
            assertTrue(her.blockPosition().getX() == 13 && her.blockPosition().getZ() == 3, "not on the slab: " + her.blockPosition());
            // On bare ground the seat's Y is below -60, as the second test checks. A value above
            // -60 means the seat was lifted by the slab.
            assertTrue(her.getVehicle().getY() > -60.0, "seat not raised to the slab top: " + her.getVehicle().getY());
        }
    }

    @Test
    void aimAtTheSkyFallsBackToTheGroundNearThePlayer(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            // A point 100 blocks straight up gives the aim nothing to hit.
            g.run("!look 0 40 0");
            g.run("/whispers debug action sit aim");
            assertTrue(g.tickUntil(() -> her.getVehicle() instanceof SeatEntity, 300), "she never sat");
            assertTrue(her.distanceTo(g.player()) < 4.0, "not beside the player");
            assertTrue(her.getVehicle().getY() < -60.0, "seat not on the ground: " + her.getVehicle().getY());
            g.run("/whispers debug clear");
            assertTrue(g.tickUntil(() -> !her.isPassenger(), 40), "still seated after the clear");
            // She must stand exactly on the floor top, within 1e-6, not partly sunk into it.
            assertEquals(-60.0, her.getY(), 1e-6, "she got up inside the floor");
        }
    }
}
