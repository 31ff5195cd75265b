package com.zallabex.presence;

import com.zallabex.ZallaBex;
import com.zallabex.companion.CompanionData;
import com.zallabex.compat.AccessoriesCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.net.Brain;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps each owner to at most one companion in the world. She is brought to players on arrival,
 * dimension change, command teleport and respawn. When her owner logs out she is discarded and her
 * position saved.
 */
public final class CompanionPresence {

    private CompanionPresence() {}

    // ==========================================================================
    // Public API — everything else asks through these
    // ==========================================================================

    /** Bring HER to a player when he becomes ready — or keep her with him. */
    public static void onOwnerReady(ServerPlayer player) {
        ensurePresentFor(player);
    }

    /** Bring another owner's HER to this player (a fake, proxied by him). */
    public static void onOwnerReady(UUID owner, ServerPlayer anchor) {
        ensurePresentFor(owner, anchor);
    }

    /**
     * Her owner has come back to play. Bring back his own companion and the
     * companion of every fake he proxies, for each one that isn't already in
     * the world.
     */
    public static void onOwnerBack(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        // The owner's own HER first, then every fake proxied by him.
        List<UUID> owners = new ArrayList<>(
            Brain.fakesProxiedBy(player.getUUID()));
        // Copied into an ArrayList so the owner's own id can go first, at index 0.
        owners.add(0, player.getUUID());
        for (UUID owner : owners) {
            // A companion already in the world is left alone here, not teleported to him.
            if (findFor(server, owner) != null) continue; // still in the world
            ensurePresentFor(owner, player);
        }
    }

    /**
     * KOA has gone down for her owner. If she is in the world she stays where
     * she is; the owner is only told that she is offline.
     */
    public static void onOwnerKoaDown(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        // Nothing is sent when she is not in any loaded level.
        WhispersEntity whispers = findFor(server, player.getUUID());
        if (whispers == null) return;
        player.sendSystemMessage(Component.translatable("zallabex.presence.offline"));
    }

    /** The name the mod knows her by. Remembered for any moment she is absent. */
    public static void noteName(MinecraftServer server, UUID owner, String name) {
        // Saved in her data whether or not she is loaded; the entity's cached name changes only if
        // she is found.
        CompanionData.of(server, owner).setCharacterName(name);
        WhispersEntity whispers = findFor(server, owner);
        if (whispers != null) whispers.setCachedCharacterName(name);
    }

    /**
     * Her appearance has changed. Applied to her wherever she is, in any
     * dimension, and only when it actually differs.
     */
    public static void noteAppearance(MinecraftServer server, UUID owner,
                                      String appearanceId) {
        WhispersEntity whispers = findFor(server, owner);
        if (whispers == null) return;
        // An equal id skips the setter entirely.
        if (whispers.appearanceId().equals(appearanceId)) return;
        whispers.setAppearanceId(appearanceId);
    }

    // ==========================================================================
    // Deciding WHETHER to bring her — and telling the player if not
    // ==========================================================================

    /**
     * May she be with this player? Only while the player's KOA is live.
     *
     * @return true if she should be (or be allowed to come be) here
     */
    public static boolean mayHaveHer(ServerPlayer player) {
        if (Brain.koaAlive(player.getUUID())) return true;

        ZallaBex.LOGGER.info("[Presence] {} has no live KOA; nothing to pull over",
            player.getGameProfile().getName());
        return false;
    }

    /** Tell the player that she cannot come to him. */
    public static void tellWhyNot(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("zallabex.presence.no_koa"));
    }

    // ==========================================================================
    // The presence guard — a player is never without HER
    // ==========================================================================

    /** Right after any dimension change. */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        server.execute(() -> pullAlong(player));
    }

    /** Teleport by command. */
    @SubscribeEvent
    public static void onPlayerTeleportedByCommand(EntityTeleportEvent.TeleportCommand event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        server.execute(() -> pullAlong(player));
    }

    /** After a respawn, bring her to where the player now stands. */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        ZallaBex.LOGGER.info("[Presence] onPlayerRespawn for {} at {}",
            player.getGameProfile().getName(),player.blockPosition());
        server.execute(() -> pullAlong(player));
    }

    /** Bring this player's own companion — and every fake's he proxies — to where he stands. */
    private static void pullAlong(ServerPlayer player) {
        // Only his own companion is gated here. Each fake's goes through bringHerTo, which checks
        // koaAlive for that owner.
        if (Brain.koaAlive(player.getUUID())) ensurePresentFor(player);
        for (UUID fake : Brain.fakesProxiedBy(player.getUUID())) {
            ensurePresentFor(fake, player);
        }
    }

    /**
     * The join guard. One owner has at most one HER in the world.
     *
     * <p>A fresh spawn with an owner is let in unless another companion of the
     * same owner already exists. Everything else — a companion with no owner,
     * or one loaded from disk — is refused; companions are spawned anew by
     * this class instead.
     */
    @SubscribeEvent
    public static void onWhispersJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof WhispersEntity joining)) return;
        MinecraftServer server = ((ServerLevel) event.getLevel()).getServer();
        if (server == null) return;
        UUID owner = joining.ownerId();

        // Fresh spawn with an owner: allowed unless it would be a duplicate.
        if (owner != null && !event.loadedFromDisk()) {
            // The joining entity is excluded so it cannot count as its own duplicate.
            WhispersEntity existing = findFor(server, owner, joining);
            if (existing != null) {
                event.setCanceled(true);
                ZallaBex.LOGGER.info("[Whispers] blocked duplicate (rogue spawn) — {}'s companion already exists at {}",
                    Brain.ownerName(owner),existing.blockPosition());
            }
            return;
        }

        // Reached for a companion with no owner or one loaded from disk. Neither is ever let in,
        // so companions do not come back from a save; spawnAt creates them anew.
        event.setCanceled(true);
        ZallaBex.LOGGER.info("[Whispers] blocked a companion {} at {}",
            owner == null ? "with no owner" : "(stale disk entity)", joining.blockPosition());
    }

    // ==========================================================================
    // Unloading — stash HER when her owner leaves, so the chunk may empty
    // ==========================================================================

    /** Owner left — send his companion and his fakes' companions away. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        stashAndDiscard(server, player.getUUID());
        // The fakes he proxies leave with him.
        for (UUID fake : Brain.fakesProxiedBy(player.getUUID())) {
            stashAndDiscard(server, fake);
        }
        // Runs after the loop, which still asks Brain for the fakes he proxies.
        Brain.forget(player);
    }

    // ==========================================================================
    // Bringing her
    // ==========================================================================

    public static void ensurePresentFor(ServerPlayer player) {
        ensurePresentFor(player.getUUID(), player);
    }

    public static void ensurePresentFor(UUID owner, ServerPlayer anchor) {
        bringHerTo(owner, anchor, false);
    }

    /** Call her to the player, if she may be with him. */
    public static void summonTo(ServerPlayer player) {
        if (!mayHaveHer(player)) return;
        summonFor(player.getUUID(), player);
    }

    /** Set her to follow and bring her to the anchor, even if she was told to stay. */
    public static void summonFor(UUID owner, ServerPlayer anchor) {
        MinecraftServer server = anchor.getServer();
        if (server != null) {
            CompanionData data = CompanionData.of(server, owner);
            // Follow mode is written to her data even when no entity is found, so it holds either
            // way.
            data.setFollowMode(CompanionData.FollowMode.FOLLOWING);
            WhispersEntity existing = findFor(server, owner);
            if (existing != null) existing.setFollowEnabled(true);
        }
        bringHerTo(owner, anchor, true);
    }

    /**
     * Teleport or spawn her next to the anchor. Unless {@code overrideStaying},
     * a companion told to stay, away on a virtual expedition or out on an
     * active commission is left where she is.
     */
    private static void bringHerTo(UUID owner, ServerPlayer anchor, boolean overrideStaying) {
        // Checked per owner, so a fake's companion needs that fake's KOA live.
        if (!Brain.koaAlive(owner)) {
            ZallaBex.LOGGER.info("[Presence] {}'s KOA is not live; she stays where she is",
                Brain.ownerName(owner));
            return;
        }
        MinecraftServer server = anchor.getServer();
        if (server == null) return;
        CompanionData data = CompanionData.of(server, owner);

        if (data.isOnVirtualExpedition()) {
            if (!overrideStaying) {
                ZallaBex.LOGGER.info("[Presence] companion away on virtual expedition — not spawning");
                return;
            }
            // Overriding ends the expedition early and pauses its commission before she is
            // brought.
            VirtualExpedition.endEarly(data);
            data.setCommissionPhase(CompanionData.CommissionPhase.PAUSED);
        }

        // When overriding, STAYING is ignored entirely.
        boolean staying = !overrideStaying && data.getFollowMode() == CompanionData.FollowMode.STAYING;
        WhispersEntity existing = findFor(server, owner);
        if (existing != null) {
            if (staying) {
                ZallaBex.LOGGER.info("[Presence] companion alive but STAYING — not teleporting");
                return;
            }
            // Only a loaded companion is held back by a commission. With no entity, the spawn
            // below still goes ahead.
            if (!overrideStaying && data.hasCommission() && data.isCommissionActive()) {
                ZallaBex.LOGGER.info("[Presence] {}'s companion is out on an errand — not pulled along",
                    Brain.ownerName(owner));
                return;
            }
            ZallaBex.LOGGER.info("[Presence] teleporting companion to {} at {}",
                anchor.getGameProfile().getName(), anchor.blockPosition());
            teleportToPlayer(existing, anchor);
            return;
        }

        if (staying) {
            ZallaBex.LOGGER.info("[Presence] no entity, STAYING — spawning at remembered location");
            // That location may be in a different dimension from the anchor's.
            spawnAtRemembered(server, owner, data, anchor);
        } else {
            ZallaBex.LOGGER.info("[Presence] no entity — spawning {}'s companion next to {} at {}",
                Brain.ownerName(owner), anchor.getGameProfile().getName(), anchor.blockPosition());
            spawnNextToPlayer(anchor.serverLevel(), owner, anchor);
        }
    }

    /**
     * Discard her, remembering where she was. An active commission is paused
     * with its task site set to where she stood.
     */
    public static void stashAndDiscard(MinecraftServer server, UUID owner) {
        WhispersEntity existing = findFor(server, owner);
        if (existing == null) return;

        // Release her chunk tickets first, so nothing keeps chunks loaded on
        // her behalf once she is gone.
        CompanionChunkLoader.releaseAll(existing);

        CompanionData data = CompanionData.of(server, owner);

        // Saved before discard; spawnAtRemembered reads it back when she is next spawned while
        // STAYING.
        data.setLastKnownLocation(existing.blockPosition(),
            existing.level().dimension().location());

        if (data.hasCommission() && data.isCommissionActive()) {
            // Only an active commission is paused; an inactive one keeps its phase.
            data.setCommissionTaskSiteAt(existing);
            data.setCommissionPhase(CompanionData.CommissionPhase.PAUSED);
        }
        existing.discard();
    }

    // ==========================================================================
    // Spawning / teleporting to a player
    // ==========================================================================

    private static void teleportToPlayer(WhispersEntity entity, ServerPlayer player) {
        ServerLevel targetLevel = player.serverLevel();
        Placement spot = safePlacementNear(targetLevel, player);
        boolean sameDim = entity.level() == targetLevel;
        entity.dropEverything();

        if (sameDim) {
            // Beyond 48 blocks she is not moved: she is discarded and spawned
            // fresh beside the player instead.
            boolean longDistance = entity.distanceToSqr(spot.x, spot.y, spot.z) > 48.0 * 48.0;
            ZallaBex.LOGGER.info("[Presence] same-dimension teleport from {} to ({}, {}, {})",
                entity.blockPosition(),
                String.format("%.1f", spot.x),
                String.format("%.1f", spot.y),
                String.format("%.1f", spot.z));
            if (longDistance) {
                // The owner is read before discard. Once discarded she is no longer alive, so
                // findFor in spawnAt and in the join guard skips her. The fresh spawn is therefore
                // not taken for a duplicate.
                UUID owner = entity.ownerId();
                CompanionChunkLoader.releaseAll(entity);
                entity.discard();
                if (owner != null) {
                    spawnNextToPlayer(targetLevel, owner, player);
                }
                return;
            }
            entity.setYRot(spot.yaw);
            entity.setYHeadRot(spot.yaw);
            entity.teleportTo(spot.x, spot.y, spot.z);
            return;
        }
        ZallaBex.LOGGER.info("[Presence] cross-dimension teleport from {} to {} at ({}, {}, {})",
            entity.level().dimension().location(),
            targetLevel.dimension().location(),
            String.format("%.1f", spot.x),
            String.format("%.1f", spot.y),
            String.format("%.1f", spot.z));
        // An empty set means no relative movement flags, so the coordinates are absolute. Pitch is
        // reset to 0.
        entity.teleportTo(targetLevel, spot.x, spot.y, spot.z, Set.of(),
            spot.yaw, 0f);
    }

    /** Spawn her at a free spot beside the player. */
    private static void spawnNextToPlayer(ServerLevel level, UUID owner,
                                          ServerPlayer player) {
        Placement spot = safePlacementNear(level, player);
        spawnAt(level, spot, owner);
    }

    /**
     * Spawn her where she was last remembered, in that dimension. Without a
     * remembered position or a known dimension she is spawned beside the
     * player instead.
     */
    private static void spawnAtRemembered(MinecraftServer server, UUID owner,
                                          CompanionData data, ServerPlayer player) {
        BlockPos pos = data.getLastPosition();
        ResourceLocation dim = data.getLastDimension();
        ServerLevel level = resolveDimension(server, dim);
        if (pos == null || level == null) {
            spawnNextToPlayer(player.serverLevel(), owner, player);
            return;
        }

        // Adding 0.5 centres her on the block. Her yaw is the player's plus 180, though she may be
        // far from him or in another dimension.
        Placement spot = new Placement(pos.getX() + 0.5, pos.getY(),
            pos.getZ() + 0.5, player.getYRot() + 180.0f);
        spawnAt(level, spot, owner);
    }

    /** Construct her and drop her in. */
    private static void spawnAt(ServerLevel level, Placement spot, UUID owner) {
        // Never two HERs for one owner.
        if (findFor(level.getServer(), owner) != null) {
            ZallaBex.LOGGER.info("[Presence] spawn aborted — companion already exists");
            return;
        }

        WhispersEntity newOne = (WhispersEntity) ZallaBex.WHISPERS_COMPANION.get().create(level);
        if (newOne == null) {
            ZallaBex.LOGGER.warn("[Whispers] presence spawn failed: entity type returned null");
            return;
        }
        newOne.setOwner(owner, Brain.appearanceOf(owner));
        newOne.setCachedCharacterName(Brain.ownerCompanionName(owner));
        // She takes the follow mode her data holds.
        newOne.setFollowEnabled(CompanionData.of(level.getServer(), owner).getFollowMode()
            == CompanionData.FollowMode.FOLLOWING);
        newOne.moveTo(spot.x, spot.y, spot.z, spot.yaw, 0f);
        newOne.setYHeadRot(spot.yaw);
        // A false return means the entity was not added, so redress is skipped.
        if (!level.addFreshEntity(newOne)) {
            // The join guard refused it.
            ZallaBex.LOGGER.info("[Presence] spawn refused by the join guard for {}",
                Brain.ownerName(owner));
            return;
        }
        // Put her stashed accessories back on.
        redress(newOne);
    }

    /**
     * Re-equip her stashed accessories. Whatever cannot be equipped goes into
     * her backpack; what doesn't fit there is dropped at her feet.
     */
    private static void redress(WhispersEntity entity) {
        // Nothing is taken from her data if she was removed after spawning.
        if (entity.isRemoved()) return;
        CompanionData data = CompanionData.of(entity);

        List<ItemStack> stored = data.takeStashedAccessories();
        if (stored.isEmpty()) return;
        int equipped = 0;
        for (ItemStack stack : stored) {
            if (AccessoriesCompat.equipSilently(entity, stack)) {
                equipped++;
                continue;
            }
            // Could not equip it: park it in the backpack, starting at slot 5.
            ItemStack rest = stack;
            CompanionInventory inv = data.getInventory();
            // Slots below 5 are never filled here.
            for (int slot = 5;
                 slot < inv.getSlots() && !rest.isEmpty(); slot++) {
                // The returned stack is what did not fit. The loop stops once it is empty or the
                // slots run out.
                rest = inv.insertItem(slot, rest, false);
            }
            if (!rest.isEmpty()) {
                // Backpack is full; drop the remainder.
                entity.spawnAtLocation(rest);
            }
            // Logged for every item that could not be equipped, including when part of it was
            // dropped instead.
            ZallaBex.LOGGER.warn("[Whispers][accessories] could not re-equip {} — parked in backpack",
                stack.getHoverName().getString());
        }
        if (equipped > 0) {
            ZallaBex.LOGGER.info("[Whispers][accessories] re-equipped {} stashed accessory(ies)",
                equipped);
        }
    }

    @Nullable
    private static ServerLevel resolveDimension(MinecraftServer server,
                                                @Nullable ResourceLocation dim) {
        if (dim == null) return null;
        // A dimension the server has no level for gives null, and spawnAtRemembered then spawns
        // her beside the player.
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
    }

    // ==========================================================================
    // Lookup + bulk helpers
    // ==========================================================================

    /** Find HER by owner, across all loaded dimensions. */
    @Nullable
    public static WhispersEntity findFor(MinecraftServer server, UUID owner) {
        return findFor(server, owner, null);
    }

    /**
     * Find a living companion owned by {@code owner} in any loaded dimension,
     * ignoring {@code except}.
     */
    @Nullable
    private static WhispersEntity findFor(MinecraftServer server, UUID owner,
                                          @Nullable WhispersEntity except) {
        // Levels are searched in server order and the first match wins. If two exist, which one is
        // returned depends on that order.
        for (ServerLevel level : server.getAllLevels()) {
            List<? extends WhispersEntity> list = level.getEntities(
                EntityTypeTest.forClass(WhispersEntity.class),
                w -> w.isAlive() && w != except && owner.equals(w.ownerId()));
            if (!list.isEmpty()) return list.get(0);
        }
        return null;
    }

    /** Find this player's own HER, across all loaded dimensions. */
    @Nullable
    public static WhispersEntity of(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        return server == null ? null : findFor(server, player.getUUID());
    }

    /**
     * Every living companion of any owner across all levels, gathered in a new list.
     */
    public static List<WhispersEntity> all(MinecraftServer server) {
        List<WhispersEntity> out = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            out.addAll(level.getEntities(EntityTypeTest.forClass(WhispersEntity.class),
                LivingEntity::isAlive));
        }
        return out;
    }

    public static void each(MinecraftServer server, Consumer<WhispersEntity> fn) {
        // fn runs over a separate list, so it may discard companions without disturbing the
        // iteration.
        for (WhispersEntity w : all(server)) fn.accept(w);
    }

    // ==========================================================================
    // Safe placement
    // ==========================================================================

    private record Placement(double x, double y, double z, float yaw) {}

    /**
     * Parallel arrays: index i pairs an angle, relative to the player's yaw, with the distance at
     * the same index. Both arrays must keep the same length.
     */
    private static final float[] CANDIDATE_ANGLES = {0f, 0f, 180f, 90f, -90f};
    /** Distance from the player for each candidate angle. */
    private static final double[] CANDIDATE_DISTS  = {2.0, 1.0, 2.0, 2.0, 2.0};

    /**
     * Find a collision-free spot near the player, facing him.
     *
     * <p>Candidate order (angle relative to his facing, distance): front 2,
     * front 1, behind 2, one side 2, other side 2. The first clear box wins.
     * If all are blocked, the player's own position is used.
     */
    private static Placement safePlacementNear(ServerLevel level, ServerPlayer player) {
        float yaw = player.getYRot();
        double px = player.getX(), py = player.getY(), pz = player.getZ();
        for (int i = 0; i < CANDIDATE_ANGLES.length; i++) {
            float angle = yaw + CANDIDATE_ANGLES[i];
            double dist = CANDIDATE_DISTS[i];
            // Minecraft's forward vector is (-sin yaw, cos yaw). At yaw 0 and distance 2, cx = px
            // and cz = pz + 2; at yaw 90, cx = px - 2.
            double cx = px + -Mth.sin(angle * Mth.DEG_TO_RAD) * dist;
            double cz = pz +  Mth.cos(angle * Mth.DEG_TO_RAD) * dist;
            // A box 0.6 wide and 1.8 tall, standing at the player's feet height.
            AABB box = new AABB(
                cx - 0.3, py, cz - 0.3,
                cx + 0.3, py + 1.8, cz + 0.3);
            if (level.noCollision(box)) {
                // Yaw + 180 faces back toward the player from the front spots. From the spot
                // behind him she faces away, and from the side spots she faces across his line.
                return new Placement(cx, py, cz, yaw + 180f);
            }
        }
        // All 5 blocked — place her on the player's position.
        return new Placement(px, py, pz, yaw + 180f);
    }
}
