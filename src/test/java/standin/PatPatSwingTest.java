/*
 * Loads an optional mod through the --mods game argument and checks the companion's part in it.
 * With patpat, a sneaking use on her must reach the daemon as a request mentioning player_pat. A
 * pat she asks for herself must show as a Pat Pat line. A pat on a fake friend's companion must
 * send no request at all. With casualswing, a debug sit action on an aimed seat block must put her
 * on the swing entity and mark the seat taken. Only her legs may be folded, and she must get off
 * when the block is removed.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.compat.SwingSeatCompat;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With the patpat stand-in a pat on her reaches the server as PAT (and hers shows as Pat Pat's); with casualswing she sits on a swing. */
class PatPatSwingTest {
    /**
     * Searches each recorded request's whole JSON text rather than one field, so the tag counts
     * wherever it appears. It covers every request since the daemon started.
     */
    private static boolean patRequest(Played p) {
        return p.koa.chatRequests().stream().anyMatch(r -> r.toString().contains("player_pat"));
    }

    @Test
    void patsBothWays(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", "patpat")) {
            Game g = p.game;
            // The use below is made while sneaking, and the pat line is expected from that. Sneak
            // is turned off again before the wait.
            g.run("!sneak on");
            g.run("!look companion");
            List<String> used = g.run("!use companion");
            assertTrue(used.contains("[patpat] Dev pats Rin"), used.toString());
            g.run("!sneak off");
            assertTrue(g.tickUntil(() -> patRequest(p), 400), "the pat never reached her");

            // The ACT tag in her line makes her pat the player. The shown line is matched only by
            // its prefix and its ending.
            g.run("/whispers say there there [ACT:pat]");
            assertTrue(g.tickUntil(() -> g.lines().stream().anyMatch(l -> l.startsWith("[patpat] ") && l.endsWith(" pats Dev")), 400), "her pat not shown through Pat Pat");
        }
    }

    @Test
    void patOnSomeoneElsesCompanionGetsNoReaction(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", "patpat")) {
            Game g = p.game;
            g.run("/whispers party fake Bob Mia");
            // The fake companion is moved beside the player's spot so the look and use below can
            // reach her.
            g.run("/tp Mia 2 -60 0");
            g.tick(2);
            g.run("!sneak on");
            g.run("!look Mia");
            assertTrue(g.run("!use Mia").contains("[patpat] Dev pats Mia"));
            // Ten seconds pass. patRequest scans every request so far, so any pat request would
            // fail the test.
            g.tick(200);
            assertFalse(patRequest(p), "a pat on Bob's companion reached the model");
        }
    }

    @Test
    void sitsOnTheAimedSwing(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir, "--mods", "casualswing")) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            // The seat block is placed facing east at the spot the player then looks at, and the
            // sit action uses that aim.
            g.run("/setblock 3 -60 3 casualswing:oak_swing_seat[facing=east]");
            g.run("!look 3 -60 3");
            g.run("/whispers debug action sit aim");
            // She must ride an entity the compat layer recognises as a Casual Swing vehicle, not
            // just any seat.
            assertTrue(g.tickUntil(() -> SwingSeatCompat.isCasualSwingVehicle(her.getVehicle()), 300), "not on the swing");
            assertTrue(her.isSeated());
            // The seat is checked from the block's side too: the position must report an occupant.
            assertTrue(SwingSeatCompat.isSeatOccupied(g.level(), new net.minecraft.core.BlockPos(3, -60, 3)));
            // Casual Swing asks its seat how to draw a sitter's legs: hers are folded (the mod's mixin), no one else's.
            assertTrue(euphy.upo.casualswing.content.entity.SwingSeatEntity.isFoldedLegSitter(her));
            assertFalse(euphy.upo.casualswing.content.entity.SwingSeatEntity.isFoldedLegSitter(g.player()));

            g.run("/setblock 3 -60 3 minecraft:air"); // the swing is taken down: she gets off
            // 40 ticks, two seconds, are allowed for her to be dismounted once the seat is gone.
            assertTrue(g.tickUntil(() -> !her.isPassenger(), 40), "still riding a removed swing");
        }
    }
}
