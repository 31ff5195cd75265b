/*
 * Builds a one-off firework rocket with a random palette, shape, trail, twinkle and flight
 * duration, then spawns it as an entity just above the companion. The single static entry point
 * does nothing on the client side. The palette index is kept so the log line can name the palette
 * from a parallel array.
 */
package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.entity.WhispersEntity;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;

/**
 * Spawns a single firework rocket just above the companion, picking
 * a random color/shape/trail combination so each launch feels distinct.
 */
public final class LaunchFireworkAction {

    // 0xRRGGBB palette set.
    private static final int[][] PALETTES = {
        {0xFF6B6B, 0xFFD93D, 0xFF8E53},   // warm
        {0x6BCB77, 0x4D96FF, 0x9B59B6},   // cool
        {0xFF0000, 0x00FF00, 0x0000FF},   // rainbow
        {0xFFB5C5, 0xFFF0F5, 0xE0BBE4},   // soft
        {0xFFD700, 0xFF4500, 0xFFA500},   // golden
    };

    /**
     * Indexed in parallel with PALETTES, so both arrays must keep the same length and order, or
     * the log lookup reads the wrong name or runs past the end.
     */
    private static final String[] PALETTE_NAMES = {"WARM", "COOL", "RAINBOW", "SOFT", "GOLDEN"};

    private static final FireworkExplosion.Shape[] SHAPES = {
        FireworkExplosion.Shape.SMALL_BALL,
        FireworkExplosion.Shape.LARGE_BALL,
        FireworkExplosion.Shape.STAR,
        FireworkExplosion.Shape.BURST,
    };

    private LaunchFireworkAction() {}

    public static void launch(WhispersEntity whispers) {
        // Only the server adds the rocket entity; on the client the call returns at once.
        if (whispers.level().isClientSide()) return;

        var rng = ThreadLocalRandom.current();
        int paletteIdx = rng.nextInt(PALETTES.length);
        int[] palette = PALETTES[paletteIdx];
        FireworkExplosion.Shape shape = SHAPES[rng.nextInt(SHAPES.length)];
        boolean trail = rng.nextBoolean();
        boolean twinkle = rng.nextBoolean();
        int flight = 1 + rng.nextInt(3); // flight duration 1-3

        // All three palette colours become the primary colours, and the fade colour list is empty.
        FireworkExplosion explosion = new FireworkExplosion(
            shape,
            IntList.of(palette),
            IntList.of(),
            trail,
            twinkle
        );
        Fireworks fireworks = new Fireworks(flight, List.of(explosion));

        ItemStack stack = new ItemStack(Items.FIREWORK_ROCKET);
        // The rocket reads its flight duration and explosion from this component on the stack it
        // carries.
        stack.set(DataComponents.FIREWORKS, fireworks);

        // The rocket starts at the companion's X and Z, 1.5 blocks above her Y.
        FireworkRocketEntity rocket = new FireworkRocketEntity(
            whispers.level(),
            whispers.getX(),
            whispers.getY() + 1.5,
            whispers.getZ(),
            stack
        );
        whispers.level().addFreshEntity(rocket);
        // Coordinates are cast to int only for the log, which truncates toward zero, so -3.7 logs
        // as -3.
        ZallaBex.LOGGER.info("[Firework] launched at ({},{},{}) palette={} shape={}",
            (int) whispers.getX(), (int) whispers.getY(), (int) whispers.getZ(),
            PALETTE_NAMES[paletteIdx], shape);
    }
}
