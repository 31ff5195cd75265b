/*
 * Drives the companion's carry action with "/whispers say" lines carrying [ACT:...] tags or with
 * the debug action command. It checks that the player rides her, is set down at home, and that the
 * iron sword put in her main hand is back whether the carry finished or timed out.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CARRY picks the player up; carry:home flies home and lands; her held items come back either way. */
class CarryTest {
    @Test
    void carriesThePlayerHomeAndLands(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            // This sword is the item whose return both tests check.
            her.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            g.run("/whispers say stay here [ACT:set_home]");
            // CompanionData.of(her).getHome() turns non-null once set_home runs. The later landing
            // check expects that home near (0.5, -60, 2.5).
            assertTrue(g.tickUntil(() -> com.zallabex.companion.CompanionData.of(her).getHome() != null, 200), "no home set");
            // Moving the player 40 blocks away gives the carry a real distance to cover.
            g.run("/tp 40 -60 0");
            g.tick(40);
            g.run("/whispers say take me home [ACT:carry:home]");
            // Being picked up shows as her being the player's vehicle.
            assertTrue(g.tickUntil(() -> g.player().getVehicle() == her, 200), "she never picked the player up");
            assertTrue(her.getMainHandItem().isEmpty(), "hands not stowed while carrying");
            assertTrue(g.tickUntil(() -> !g.player().isPassenger(), 600), "never put the player down");
            // A squared distance under 4.0 means the player landed within 2 blocks of (0.5, -60,
            // 2.5).
            assertTrue(g.player().distanceToSqr(0.5, -60, 2.5) < 4.0, "landed away from home: " + g.player().position());
            assertTrue(g.tickUntil(() -> p.koa.chatRequests().stream()
                    .anyMatch(r -> r.toString().contains("lead_arrived_home")), 200), "no arrival request");
            // Once she has landed, the hand that was empty while carrying must hold the sword
            // again.
            assertEquals(Items.IRON_SWORD, her.getMainHandItem().getItem(), "sword not back in her hand");
        }
    }

    @Test
    void aCarryThatNeverReachesThePlayerLeavesHerHandsAsTheyWere(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            her.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            // A cobblestone column fills x=10, z=0 from y -60 to -58, and the player stands on top
            // at y -57.
            g.run("/fill 10 -60 0 10 -58 0 minecraft:cobblestone");
            g.run("/tp 10 -57 0"); // on a pillar she cannot climb
            g.tick(40);
            g.run("/whispers debug action carry");
            g.tick(20);
            // She gets up to 400 ticks for the pending carry to clear, which is the point where
            // she gives up.
            assertTrue(g.tickUntil(() -> her.getPendingAction() == null, 400), "she never gave up");
            assertFalse(g.player().isPassenger());
            assertEquals(Items.IRON_SWORD, her.getMainHandItem().getItem(), "the timed-out carry emptied her hand");
        }
    }
}
