/*
 * Checks two reply actions that come from [ACT:...] tags in spoken lines. drunk_lie must put her
 * in the sleeping pose and keep her there until another action runs. firework must spawn a rocket
 * entity that later disappears, and it must spawn none when a config written before startup turns
 * fireworks off. rocketUp scans a fixed box for any firework rocket.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallabex.entity.WhispersEntity;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DRUNK_LIE lays her flat until the next action; FIREWORK launches a rocket over her, unless the config says no. */
class DrunkLieFireworkTest {
    private static boolean rocketUp(Game g) {
        // The box reaches 50 blocks either way in x and z and runs from y -64 up to 100, which
        // covers the ground and the air above it.
        return !g.level().getEntities((Entity) null, new AABB(-50, -64, -50, 50, 100, 50), e -> e instanceof FireworkRocketEntity).isEmpty();
    }

    @Test
    void drunkLieAndFirework(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            WhispersEntity her = g.companion();
            g.run("/whispers say so tired [ACT:drunk_lie]");
            assertTrue(g.tickUntil(() -> her.getPose() == Pose.SLEEPING, 200), "she never lay down");
            // Forty more ticks with no new action show that the pose holds on its own.
            g.tick(40);
            assertTrue(her.getPose() == Pose.SLEEPING, "she got up on her own");

            g.run("/whispers say celebrate [ACT:firework]");
            assertTrue(g.tickUntil(() -> rocketUp(g), 200), "no rocket");
            // The firework is the next action, and once it runs she must be standing again within
            // 20 ticks.
            assertTrue(g.tickUntil(() -> her.getPose() == Pose.STANDING, 20), "still lying after the next action");
            assertTrue(g.tickUntil(() -> !rocketUp(g), 200), "the rocket never burst");
        }
    }

    @Test
    void noFireworkWhenTheConfigSaysNo(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The file is written before Played.start so that it is already in place when the game
        // starts.
        Files.writeString(dir.resolve("config/zallabex-common.toml"), "fireworkEnabled = false\n");
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            g.run("/whispers say celebrate [ACT:firework]");
            // Her reply line shows the message was answered, and the twenty extra ticks leave time
            // for a rocket to appear before the check that none did.
            assertTrue(g.tickUntil(() -> g.lines().stream().anyMatch(l -> l.startsWith("[system] Rin: ")), 400), "no reply");
            g.tick(20);
            assertFalse(rocketUp(g), "a rocket went up with fireworks off");
        }
    }
}
