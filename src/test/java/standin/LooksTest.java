/*
 * Writes skin PNGs under koamc in the game directory and checks that the client render pass picks
 * them up. A legacy 64x32 skin is converted to 64x64, with the left arm mirrored from the right. A
 * friend's pack is found to be slim from its clear arm columns. A skin added after start stays
 * unused until a resource reload. Results are read from log lines and from the dynamic texture
 * registered as companion_override.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Her looks: companion.png (64x32 converted, wide) and a friend's slim look pack, through the render pass; a missing file and F3+T. */
class LooksTest {
    /**
     * Opaque red in the ARGB order that BufferedImage.setRGB takes.
     */
    private static final int RED = 0xFFFF0000;

    @Test
    void skinsLoadFromTheGameDirectory(@TempDir Path dir) throws Exception {
        // A legacy 64x32 skin, opaque everywhere, with a red mark on the right arm's front face.
        BufferedImage legacy = skin(64, 32, false);
        // This one pixel is the only one that differs from the grey, so it can be found again
        // after conversion.
        legacy.setRGB(45, 21, RED);
        png(legacy, dir.resolve("koamc/companion.png"));
        // A friend's 64x64 look pack with slim arms (the outer arm columns left clear).
        png(skin(64, 64, true), dir.resolve("koamc/friends/0a1b2c3d4e.png"));
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // The render pass gets up to 40 ticks to load the file. The log line names the file,
            // its size before conversion and the arm width it found.
            assertTrue(g.tickUntil(() -> logged(g, "[Whispers] loaded skin from " + dir.resolve("koamc/companion.png") + " (64x32, wide arms)"), 40),
                    "her skin was not loaded by the render pass");
            // Reads back the pixels of the texture the loader registered for her override.
            NativeImage img = ((DynamicTexture) g.minecraft().getTextureManager()
                    .getTexture(ResourceLocation.fromNamespaceAndPath("zallabex", "textures/entity/companion_override"))).getPixels();
            // A height of 64 shows that the 64x32 source was converted.
            assertEquals(64, img.getHeight(), "not converted to 64x64");
            // The left arm is the right arm mirrored: the mark at x 45 of the right arm's front lands at x 38 (32 + 4 + (4 - 1 - 1)).
            assertEquals(0xFF0000FF, img.getPixelRGBA(38, 53), "left arm front not mirrored from the right");

            // A fake party member with this id is what makes the game load the friends file of the
            // same name.
            g.run("/whispers party fake Bob Mia 0a1b2c3d4e");
            assertTrue(g.tickUntil(() -> logged(g, "friends/0a1b2c3d4e.png (64x64, slim arms)"), 40), "the friend's look pack was not loaded");
        }
    }

    @Test
    void aMissingSkinFallsBackUntilItIsDroppedInAndReloaded(@TempDir Path dir) throws Exception {
        try (Played p = Played.start(dir)) {
            Game g = p.game;
            // With no file present, only the fallback note is logged.
            assertTrue(g.tickUntil(() -> logged(g, "no companion.png at "), 20), "no fallback note");
            png(skin(64, 64, false), dir.resolve("koamc/companion.png"));
            g.tick(5);
            // Five ticks after the file appears, nothing has loaded it; only the reload below
            // should.
            assertFalse(logged(g, "loaded skin"), "loaded without a reload");
            g.run("!reload");
            assertTrue(g.tickUntil(() -> logged(g, "[Whispers] loaded skin from " + dir.resolve("koamc/companion.png") + " (64x64, wide arms)"), 20),
                    "F3+T did not pick the new skin up");
        }
    }

    private static boolean logged(Game g, String text) {
        return g.lines().stream().anyMatch(l -> l.contains(text));
    }

    // A plain opaque grey skin; slim leaves the arms' outer columns clear.
    private static BufferedImage skin(int w, int h, boolean slim) {
        // Every pixel is set to opaque grey, so no area is transparent before the gaps are cut.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, 0xFF808080);
            }
        }
        if (slim) {
            // Each row is x, y, width and height of a rectangle that is set to fully transparent,
            // 0.
            int[][] gaps = {{50, 16, 2, 4}, {54, 20, 2, 12}, {42, 48, 2, 4}, {46, 52, 2, 12}};
            for (int[] gap : gaps) {
                for (int y = gap[1]; y < gap[1] + gap[3]; y++) {
                    for (int x = gap[0]; x < gap[0] + gap[2]; x++) {
                        img.setRGB(x, y, 0);
                    }
                }
            }
        }
        return img;
    }

    private static void png(BufferedImage img, Path file) throws Exception {
        // Creates koamc, or koamc/friends, if needed before writing.
        Files.createDirectories(file.getParent());
        ImageIO.write(img, "png", file.toFile());
    }
}
