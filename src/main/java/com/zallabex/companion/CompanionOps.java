package com.zallabex.companion;

import com.zallabex.ZallaBex;
import com.zallabex.ai.GoalPursuit;
import com.zallabex.building.BuildUndoSnapshot;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.packets.HubStatePayload;
import com.zallabex.perception.WorldEventListener;
import com.zallabex.presence.CompanionChunkLoader;
import com.zallabex.presence.CompanionPresence;
import com.zallabex.presence.VirtualExpedition;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The set of companion operations, as plain static methods, shared by every
 * front so that no menu can do something another cannot.
 */
public final class CompanionOps {
    private CompanionOps() {}

    /**
     * Bring the companion to the player. Any active commission (or one running
     * on a virtual expedition) is shelved first, keeping its progress and site.
     */
    public static boolean summon(ServerPlayer player) {
        // Refused players get the reason from tellWhyNot, and nothing below runs, so no commission
        // is shelved.
        if (!CompanionPresence.mayHaveHer(player)) {
            CompanionPresence.tellWhyNot(player);
            return false;
        }
        // Without a server the shelving step is skipped, but the summon below still happens and
        // still returns true.
        MinecraftServer server = player.getServer();
        if (server != null) {
            // Shelve the errand before summoning: progress and site are kept.
            CompanionData data = CompanionData.of(server, player.getUUID());
            WhispersEntity present = CompanionPresence.of(player);
            // A commission running on a virtual expedition is shelved too,
            // just without a body to record the site from.
            boolean deskRider = data.isOnVirtualExpedition();
            // Only an active commission, or one on a virtual expedition, is shelved. A paused one
            // that is not on an expedition is left exactly as it was.
            if (data.hasCommission()
                    && (data.isCommissionActive() || deskRider)) {
                if (!deskRider && present != null) {
                    data.setCommissionTaskSiteAt(present);
                    // Releases the chunks kept loaded around her so they do not stay forced once
                    // she leaves the site. resumeCommission forces them again.
                    CompanionChunkLoader.releaseAll(present);
                }
                data.shelveCommission();
                ZallaBex.LOGGER.info("[Commission] shelved by summon: {}:{} at {}/{}",
                        data.getCommissionKind(), data.getCommissionTarget(),
                        data.getCommissionCollected(), data.getCommissionQuota());
            }
            // Records the server tick of this call for GoalPursuit.
            GoalPursuit.noteCalledOver(player.getUUID(), server.getTickCount());
        }
        // Runs on every path past the permission check, including when the server is null.
        CompanionPresence.summonTo(player);
        return true;
    }

    /**
     * Set the commission active again and place the companion back at her
     * task site, if the site is in her current dimension.
     *
     * @return false if there is no server or no commission, true otherwise
     */
    public static boolean resumeCommission(WhispersEntity entity) {
        MinecraftServer server = entity.level().getServer();
        if (server == null) return false;
        CompanionData data = CompanionData.of(entity);
        if (!data.hasCommission()) return false;

        // The site is read before any state changes, so it is the one saved at shelve time.
        BlockPos site = data.getCommissionTaskSite();
        // Any prior phase, shelved or paused, becomes ACTIVE here.
        data.setCommissionPhase(CompanionData.CommissionPhase.ACTIVE);
        // Progress is measured from now, not from when the pause started.
        data.setCommissionLastProgressTick(server.overworld().getGameTime());
        // She works at the site rather than following.
        entity.setFollowEnabled(false);
        // Clears a queued action so that nothing from before the pause runs on resume.
        entity.setPendingAction(null);
        if (site != null) {
            ResourceLocation siteDim = data.getCommissionTaskSiteDim();
            // A site saved without a dimension counts as being in her current dimension.
            boolean sameDim = siteDim == null
                    || siteDim.equals(entity.level().dimension().location());
            if (sameDim && entity.level().isOutsideBuildHeight(site)) {
                // Never resume outside the world: restart from the current
                // position and move the saved site there.
                ZallaBex.LOGGER.warn("[Commission] resumed, saved site {} is outside the world, restarting from {}",
                        site, entity.blockPosition());
                data.setCommissionTaskSiteAt(entity);
            } else if (sameDim) {
                // Chunks at the site are forced before the teleport, so she does not land in an
                // unloaded area. The cast holds because this level has a server.
                CompanionChunkLoader.forceChunksAt((ServerLevel) entity.level(), entity, site);
                // Centres her on the block horizontally; feet go at the block's Y. Example: site
                // (10, 64, -3) puts her at (10.5, 64, -2.5).
                entity.teleportTo(site.getX() + 0.5, site.getY(), site.getZ() + 0.5);
                ZallaBex.LOGGER.info("[Commission] resumed — teleported to {}", site);
            } else {
                // Cross-dimension: no teleport, she works from where she is.
                ZallaBex.LOGGER.info("[Commission] resumed — skipped teleport (site in {}, entity in {})",
                        siteDim, entity.level().dimension().location());
            }
        }
        // Returns true even when nothing was moved: no saved site, cross-dimension, or a site
        // outside the world.
        return true;
    }

    /**
     * Return to the shelved errand: play the teleport effect and resume the
     * commission.
     *
     * @return false if there is no server or no shelved commission, otherwise
     *     the result of {@link #resumeCommission}
     */
    public static boolean returnToShelvedErrand(WhispersEntity entity) {
        MinecraftServer server = entity.level().getServer();
        if (server == null) return false;
        CompanionData data = CompanionData.of(entity);
        // Only a shelved commission qualifies. An active or merely paused one returns false.
        if (!data.isCommissionShelved()) return false;
        ZallaBex.LOGGER.info("[Commission] back to the shelved errand: {}:{} at {}/{}",
                data.getCommissionKind(), data.getCommissionTarget(),
                data.getCommissionCollected(), data.getCommissionQuota());
        // The effect plays before resumeCommission, so it shows at her old position before any
        // teleport.
        VirtualExpedition.playTeleportFx(entity);
        return resumeCommission(entity);
    }

    /**
     * Put the companion away.
     *
     * @return false if there was no companion to remove
     */
    public static boolean despawn(ServerPlayer player) {
        WhispersEntity existing = CompanionPresence.of(player);
        if (existing == null) return false;
        // Only the entity is removed. Her CompanionData, including any commission, stays.
        existing.discard();
        return true;
    }

    /** Stop following and stay put. */
    public static boolean stay(ServerPlayer player) {
        WhispersEntity companion = CompanionPresence.of(player);
        if (companion == null) return false;
        companion.setFollowEnabled(false);
        // Both the live flag and the saved mode are set, so the choice survives her being
        // respawned.
        CompanionData.of(companion).setFollowMode(CompanionData.FollowMode.STAYING);
        return true;
    }

    /** Follow the player again. */
    public static boolean follow(ServerPlayer player) {
        WhispersEntity companion = CompanionPresence.of(player);
        if (companion == null) return false;
        companion.setFollowEnabled(true);
        CompanionData.of(companion).setFollowMode(CompanionData.FollowMode.FOLLOWING);
        return true;
    }

    /** Flip quiet mode. */
    public static boolean toggleQuiet(UUID playerUuid) {
        return WorldEventListener.toggleQuietMode(playerUuid);
    }

    /**
     * Set quiet mode to an explicit state instead of toggling.
     */
    public static void setQuiet(UUID playerUuid, boolean quiet) {
        // There is only a toggle, so it is called just when the state differs. Calling it twice is
        // a no-op.
        if (WorldEventListener.isQuietMode(playerUuid) != quiet) {
            WorldEventListener.toggleQuietMode(playerUuid);
        }
    }

    /**
     * Set chattiness explicitly (clamped to 1–5). For the singleplayer owner
     * the config value is updated as well.
     */
    public static void setChatty(ServerPlayer player, int level) {
        // Example: 0 becomes 1, 9 becomes 5, and 3 stays 3.
        int clamped = Math.max(1, Math.min(5, level));
        WorldEventListener.setChattiness(player.getUUID(), clamped);
        MinecraftServer server = player.getServer();
        // Only the singleplayer owner writes the shared config value. Other players change only
        // their own per-player setting.
        if (server != null && server.isSingleplayerOwner(player.getGameProfile())) {
            com.zallabex.Config.CHATTINESS_LEVEL.set(clamped);
            com.zallabex.Config.CHATTINESS_LEVEL.save();
        }
    }

    /** Set the combat stance. */
    public static void setCombatMode(ServerPlayer player, CompanionData.CombatMode mode) {
        MinecraftServer server = player.getServer();
        // With no server this is a silent no-op.
        if (server != null) CompanionData.of(server, player.getUUID()).setCombatMode(mode);
    }

    /** Set the build mode. */
    public static void setBuildMode(ServerPlayer player, CompanionData.BuildMode mode) {
        MinecraftServer server = player.getServer();
        if (server != null) CompanionData.of(server, player.getUUID()).setBuildMode(mode);
    }

    /**
     * Undo the last build by restoring the latest undo snapshot.
     */
    public static boolean undoBuild(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return false;
        return BuildUndoSnapshot.restoreLatest(server, player.getUUID());
    }

    /**
     * The hub's state, gathered in one pass.
     */
    public static HubStatePayload buildSnapshot(MinecraftServer server, ServerPlayer player) {
        java.util.UUID uuid = player.getUUID();
        CompanionData data = CompanionData.of(server, uuid);
        WhispersEntity companion = CompanionPresence.findFor(server, uuid);
        // findFor may return an entity that was already removed; it counts as absent.
        boolean present = companion != null && !companion.isRemoved();

        boolean deskRide = data.isOnVirtualExpedition();
        // Wire encoding: 0 means FOLLOWING, and every other mode is sent as 1.
        int followMode = data.getFollowMode()
                ==com.zallabex.companion.CompanionData.FollowMode.FOLLOWING ? 0 : 1;
        boolean quiet = WorldEventListener.isQuietMode(uuid);
        int chattiness = WorldEventListener.chattiness(uuid);
        // Only WEAK counts as peaceful. It is sent as 0, and any other stance as 1.
        boolean peaceful =
                data.getCombatMode() == com.zallabex.companion.CompanionData.CombatMode.WEAK;

        boolean hasCommission = data.hasCommission();
        // Stays empty when there is no commission, never null.
        String commissionSummary = "";
        if (hasCommission) {
            String kind = data.getCommissionKind();
            String target = data.getCommissionTarget();
            int collected = data.getCommissionCollected();
            int quota = data.getCommissionQuota();
            // Any non-active phase, including shelved, is reported as PAUSED. Example:
            // "kind:target 3/10 (PAUSED)".
            String phase = data.isCommissionActive() ? "ACTIVE" : "PAUSED";
            commissionSummary = kind + ":" + target + " " + collected + "/" + quota + " (" + phase + ")";
        }

        // The ordinal is what gets sent, so reordering the BuildMode constants changes the values
        // a client receives.
        int buildMode = data.getBuildMode().ordinal();
        String buildProgress =
                com.zallabex.ai.actions.BuildStructureGoal.getBuildProgress(server, uuid);
        // The character sheet is the primary source of the name; the entity's
        // cached name is the fallback, skipping the "ta" placeholder.
        String characterName = data.getCharacterName();
        if (characterName.isEmpty() && present) {
            String cached = companion.getCachedCharacterName();
            // The cached name is used only when the entity is present and the sheet name is empty.
            if (!"ta".equals(cached)) characterName = cached;
        }

        int undoCount = com.zallabex.building.BuildUndoSnapshot.count(server, uuid);

        return new HubStatePayload(present, deskRide, followMode, quiet, chattiness,
                peaceful ? 0 : 1, hasCommission, commissionSummary,
                characterName, buildMode, buildProgress, undoCount);
    }
}
