package com.zallabex.ai.actions;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Shared home-zone check.
 *
 * <p>The zone is centred on the player's <b>respawn point</b>
 * ({@link ServerPlayer#getRespawnPosition}), and only counts in the
 * respawn point's dimension.</p>
 */
public final class HomeZoneDetector {

    private HomeZoneDetector() {}

    /** Inclusive horizontal radius (we use squared distance, so it's an
     *  actual circle). Any block up to {@code 48} blocks away from the
     *  player's respawn point counts as "in home zone". */
    public static final int HOME_RADIUS = 48;

    /**
     * 48 × 48 = 2304; comparing squared distances avoids a square root.
     */
    private static final int HOME_RADIUS_SQR = HOME_RADIUS * HOME_RADIUS;

    /**
     * Returns true iff {@code pos} is within {@link #HOME_RADIUS} blocks
     * of the player's respawn point AND that respawn point is in the
     * player's current dimension. If the player has no respawn point set,
     * returns false.
     */
    public static boolean isInHomeZone(ServerPlayer player, BlockPos pos) {
        // The player's current dimension stands in for the block's.
        return isInHomeZone(player, pos, player.level().dimension());
    }

    /**
     * Same check as {@link #isInHomeZone(ServerPlayer, BlockPos)}, with the
     * block's dimension given explicitly.
     */
    public static boolean isInHomeZone(ServerPlayer player, BlockPos pos,
                                       ResourceKey<Level> blockDimension) {
        BlockPos bed = player.getRespawnPosition();
        if (bed == null) return false;
        // A respawn point in another dimension never counts, even at the same x/z.
        if (!player.getRespawnDimension().equals(blockDimension)) return false;
        int dx = pos.getX() - bed.getX();
        int dz = pos.getZ() - bed.getZ();
        // Only x and z are compared, so any height above or below counts. For example, dx 30 and
        // dz 37 give 2269, which is inside.
        return (dx * dx + dz * dz) <= HOME_RADIUS_SQR;
    }
}
