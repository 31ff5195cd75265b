/*
 * Runs companion combat scenarios in a live game harness and checks what she does through her
 * hands, her bag, mob state, log lines and the JSON event logs and chat requests that `p.koa`
 * collects. Each test opens a fresh `Played` in its own temp directory and closes it through
 * try-with-resources. The tests drop items or summon mobs with commands, advance time with `tick`
 * or `tickUntil` until a condition holds or a tick budget runs out, then assert. The static
 * helpers place items, find summoned mobs and search event logs, and the tests share them.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zallabex.ai.ActionVerb;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DEFEND (melee, ranged, STRONG/WEAK), combat reflex and taunt, bonk and HIT_BACK. */
class CombatTest {
    // An item lying just past her, away from the player; she takes it into her bag after 3 s (auto-vacuum).
    static void dropAtHer(Game g, String item, int count) {
        WhispersEntity her = g.companion();
        // The item goes 1.5 blocks beyond her on the far side from the player. For example, with
        // the player at x=0 and her at x=2, `away` is (1.5, 0, 0), so the item lands at x=3.5.
        // Only the horizontal parts of `away` are used, and the height stays hers.
        net.minecraft.world.phys.Vec3 away = her.position().subtract(g.player().position()).normalize().scale(1.5);
        // `Locale.ROOT` keeps the decimal separator a dot, so the coordinates in the command parse
        // the same under any default locale.
        g.run(String.format(java.util.Locale.ROOT, "/summon minecraft:item %.2f %.2f %.2f {Item:{id:\"%s\",count:%d}}",
                her.getX() + away.x, her.getY(), her.getZ() + away.z, item, count));
    }

    static boolean inBag(Game g, net.minecraft.world.item.Item item) {
        var bag = CompanionData.of(g.companion()).getInventory();
        // Every slot is scanned and the loop returns at the first stack of the item. A bag with no
        // matching stack, or with no slots, gives false.
        for (int i = 0; i < bag.getSlots(); i++) {
            if (bag.getStackInSlot(i).is(item)) return true;
        }
        return false;
    }

    static <T extends Mob> T summon(Game g, Class<T> type, String id, int x, int z) {
        // The mob is summoned at the given column on the fixed height -60.
        g.run("/summon " + id + " " + x + " -60 " + z);
        // The mob is found again by its block column within 40 blocks of the player, and the first
        // match is taken. If none is there, `orElseThrow` fails the test.
        return g.level().getEntitiesOfClass(type, g.player().getBoundingBox().inflate(40)).stream()
                .filter(m -> m.blockPosition().getX() == x && m.blockPosition().getZ() == z).findFirst().orElseThrow();
    }

    /**
     * The third argument is matched against either the `enemy` or the `reason` field. One helper
     * therefore serves both kill logs and abort logs.
     */
    static boolean logged(Played p, String kind, String outcome, String enemyOrReason) {
        for (JsonObject e : p.koa.eventLogs()) {
            if (kind.equals(str(e, "kind")) && outcome.equals(str(e, "outcome"))
                    && (enemyOrReason.equals(str(e, "enemy")) || enemyOrReason.equals(str(e, "reason")))) return true;
        }
        return false;
    }

    /**
     * An absent key or a JSON null gives null. Callers put the literal first in `equals`, so a
     * null value simply fails to match.
     */
    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    @Test
    void defendMeleeDrawsTheBestSwordAndLogsTheKill(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            dropAtHer(g, "minecraft:stone_sword", 1);
            dropAtHer(g, "minecraft:iron_sword", 1);
            // At 20 ticks a second, 200 ticks leave 10 s for both pickups.
            assertTrue(g.tickUntil(() -> inBag(g, Items.IRON_SWORD) && inBag(g, Items.STONE_SWORD), 200), "swords not in her bag");

            Zombie zombie = summon(g, Zombie.class, "minecraft:zombie", 6, 0);
            // With a stone sword and an iron sword in the bag, she must draw the iron one.
            assertTrue(g.tickUntil(() -> her.getMainHandItem().is(Items.IRON_SWORD), 200), "she never drew the iron sword");
            // The reflex line must already have been logged when the sword appears, so she engaged
            // before the zombie landed a hit.
            assertTrue(g.lines().contains("[main] INFO com.zallabex.ZallaBex - [CombatReflex] Dev targeted by zombie -> Whispers engaging (pre-hit)"));
            assertTrue(g.tickUntil(() -> !zombie.isAlive(), 400), "the zombie survived");
            assertTrue(g.tickUntil(() -> logged(p, "combat_resolved", "killed", "minecraft:zombie"), 60), p.koa.eventLogs().toString());
            // After the kill is logged, her main hand must be empty within 40 ticks.
            assertTrue(g.tickUntil(() -> her.getMainHandItem().isEmpty(), 40), "the sword was not put away");
        }
    }

    @Test
    void defendRangedShootsArrowsButGoesMeleeOnAnEnderman(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            dropAtHer(g, "minecraft:bow", 1);
            assertTrue(g.tickUntil(() -> inBag(g, Items.BOW), 200), "bow not in her bag");
            g.run("/whispers strong"); // WEAK arrows hit for the player's 1 damage: a long fight

            Skeleton skeleton = summon(g, Skeleton.class, "minecraft:skeleton", 10, 0);
            // Once a bow is in the bag, the skeleton at 10 blocks makes her draw it.
            assertTrue(g.tickUntil(() -> her.getMainHandItem().is(Items.BOW), 200), "she never drew the bow");
            // Her arrows fly for the player she defends.
            assertTrue(g.tickUntil(() -> !g.level().getEntitiesOfClass(Arrow.class, her.getBoundingBox().inflate(20),
                    a -> a.getOwner() == g.player()).isEmpty(), 100), "she shot no arrow");
            // The skeleton must die within 400 ticks, and then the kill must be logged for it.
            assertTrue(g.tickUntil(() -> !skeleton.isAlive(), 400), "the skeleton survived");
            assertTrue(g.tickUntil(() -> logged(p, "combat_resolved", "killed", "minecraft:skeleton"), 60), p.koa.eventLogs().toString());

            // Endermen teleport away from arrows: she fights one with her hands even with a bow in the bag.
            g.tick(80);
            // The enderman is summoned 4 blocks away, and a debug command then forces the defend
            // action at once.
            summon(g, EnderMan.class, "minecraft:enderman", 4, 0);
            g.run("/whispers debug action defend");
            assertTrue(g.tickUntil(() -> g.lines().contains(
                    "[main] INFO com.zallabex.ZallaBex - [Defend] minecraft:enderman dodges arrows, going melee"), 40));
            // Her main hand must not hold the bow, even though the bow is still in her bag.
            assertFalse(her.getMainHandItem().is(Items.BOW));
        }
    }

    @Test
    void aNamedHuntLeftBeforeItsOwnGiveUpIsNoGiveUp(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            // A stone column five blocks high rises at x=3, and the zombie is summoned on its top.
            g.run("/fill 3 -60 0 3 -56 0 minecraft:stone"); // a zombie on a pillar: seen, never hit
            g.run("/summon minecraft:zombie 3 -55 0");
            assertTrue(g.tickUntil(() -> g.lines().contains(
                    "[main] INFO com.zallabex.ZallaBex - [CombatReflex] Dev targeted by zombie -> Whispers engaging (pre-hit)"), 100));
            // The fight clock starts once the reflex has engaged.
            long fightStart = g.level().getGameTime();
            g.run("/whispers say on it [ACT:defend:zombie]");
            assertTrue(g.tickUntil(() -> g.lines().contains("[main] INFO com.zallabex.ZallaBex - [Defend] going after zombie"), 200));
            // Past the plain 160-tick give-up, short of the named hunt's 300: the player walks off.
            g.tick((int) (fightStart + 200 - g.level().getGameTime()));
            g.run("/tp 0 -60 40");
            assertTrue(g.tickUntil(() -> logged(p, "combat_resolved", "aborted", "player_moved_away"), 60), p.koa.eventLogs().toString());
            // The give-up tick stays before `fightStart`, so the abort caused by the player
            // leaving did not count as a give-up.
            assertTrue(her.getLastDefendGiveUpTick() < fightStart, "recorded as a give-up");
        }
    }

    @Test
    void strongKillsWithOneSwingWeakDoesNot(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // The confirmation line returned by the command shows that the mode switch took
            // effect.
            assertTrue(g.run("/whispers strong").contains("[system] Companion combat mode: STRONG"));
            Zombie first = summon(g, Zombie.class, "minecraft:zombie", 5, 0);
            // The loop waits for the first damage only. The next line then needs the zombie
            // already dead, which means one swing killed it.
            assertTrue(g.tickUntil(() -> first.getHealth() < first.getMaxHealth(), 300), "STRONG never hit");
            assertFalse(first.isAlive(), "STRONG left it at " + first.getHealth());

            g.tick(80); // the reflex cooldown and the kill's wind-down
            assertTrue(g.run("/whispers weak").contains("[system] Companion combat mode: WEAK"));
            Zombie second = summon(g, Zombie.class, "minecraft:zombie", 5, 0);
            assertTrue(g.tickUntil(() -> second.getHealth() < second.getMaxHealth(), 300), "WEAK never hit");
            // Under WEAK the zombie survives its first hit, and the next line gives 600 ticks for
            // the rest of the fight.
            assertTrue(second.isAlive(), "WEAK killed with one swing");
            assertTrue(g.tickUntil(() -> !second.isAlive(), 600), "WEAK never finished it");
        }
    }

    @Test
    void reflexEngagesAZombieAndTauntsItOffThePlayer(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            Zombie zombie = summon(g, Zombie.class, "minecraft:zombie", 8, 0);
            // The hurt command returns its log lines, so the reflex message can be checked without
            // ticking.
            List<String> said = g.run("!hurt 3 by zombie");
            assertTrue(said.contains("[main] INFO com.zallabex.ZallaBex - [CombatReflex] Dev hit by zombie -> Whispers engaging"), said.toString());
            // DEFEND is pending as soon as the command returns.
            assertTrue(her.getPendingAction() != null && her.getPendingAction().verb() == ActionVerb.DEFEND);
            // The taunt moves only an enemy that targets a player onto her.
            assertTrue(g.tickUntil(() -> zombie.getTarget() == her, 200), "no taunt: the zombie kept the player");
        }
    }

    @Test
    void aCreativePlayerIsNoFight(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            // In creative mode the simulated hit leaves the player's health unchanged.
            g.run("/gamemode creative");
            Zombie zombie = summon(g, Zombie.class, "minecraft:zombie", 6, 0);
            List<String> said = g.run("!hurt 4 by zombie");
            assertTrue(said.contains("[hurt] Dev: 20.0 -> 20.0 HP (no effect)"), said.toString());
            g.tick(100);
            // After 100 ticks the zombie still does not target the player, no action is pending
            // and the zombie is alive, so no fight started.
            assertNotEquals(g.player(), zombie.getTarget());
            assertTrue(her.getPendingAction() == null, "pending " + her.getPendingAction());
            assertTrue(zombie.isAlive());
        }
    }

    @Test
    void bonkIsToldAndHitBackCatchesThePlayer(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // The player holds an iron sword and hits her with it. The bonk chat request must name
            // the held item in readable form.
            g.run("!hold minecraft:iron_sword");
            g.run("!attack companion");
            assertTrue(g.tickUntil(() -> p.koa.chatRequests().stream().anyMatch(c -> "player_bonk".equals(str(c, "triggerType"))
                    && "iron sword".equals(str(c, "giftName"))), 100), p.koa.chatRequests().toString());

            // An action tag inside the said text starts the hit-back chase, which must end with a
            // `caught` outcome.
            g.run("/whispers say catch me [ACT:hit_back]");
            assertTrue(g.tickUntil(() -> p.koa.eventLogs().stream()
                    .anyMatch(e -> "bonk_chase".equals(str(e, "kind")) && "caught".equals(str(e, "outcome"))), 200),
                    p.koa.eventLogs().toString());
        }
    }

    @Test
    void hitBackWithTheOwnerTooFarIsLoggedAsGone(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            // She is told to stay, and the player moves to z=30 before the chase is asked for.
            g.run("/whispers stay");
            g.run("/tp 0 -60 30");
            g.run("/whispers say catch me [ACT:hit_back]");
            // The chase must be logged as lost with `gone` as its enemy or reason.
            assertTrue(g.tickUntil(() -> logged(p, "bonk_chase", "lost", "gone"), 200), p.koa.eventLogs().toString());
            g.tick(40);
            // After 40 more ticks, no HIT_BACK action may remain pending.
            assertTrue(her.getPendingAction() == null || her.getPendingAction().verb() != ActionVerb.HIT_BACK);
            // More than 20 blocks still between them shows that she did not follow the player.
            assertTrue(her.distanceTo(g.player()) > 20.0, "she chased anyway");
        }
    }
}
