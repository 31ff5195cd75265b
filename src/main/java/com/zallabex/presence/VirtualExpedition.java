package com.zallabex.presence;

import com.zallabex.ZallaBex;
import com.zallabex.ai.actions.BuildStructureGoal;
import com.zallabex.ai.actions.CraftItemGoal;
import com.zallabex.ai.actions.ResourceLocator;
import com.zallabex.companion.CompanionData;
import com.zallabex.companion.CompanionLedger;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.net.Brain;
import com.zallabex.perception.WorldEventListener;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Off-screen gathering: Koa is removed from the world while a commission runs, and once the
 * stored end tick is reached the remaining quota is delivered straight into her inventory
 * and she is summoned back to her owner.
 */
public final class VirtualExpedition {

    private static final int POLL_INTERVAL_TICKS = 20;

    private VirtualExpedition() {}

    /**
     * Koa vanishes into the gathering; time passes on paper until the resolution time.
     * The latest recalled position stays on the book for the summon fallback.
     */
    public static void depart(WhispersEntity mob, CompanionData data, MinecraftServer server,
                              long untilTick) {
        data.setCommissionVirtualUntilTick(untilTick);
        // Recorded before the discard below, while the entity's position is still valid.
        data.setLastKnownLocation(mob.blockPosition(), mob.level().dimension().location());
        CompanionChunkLoader.releaseAll(mob);
        playTeleportFx(mob);
        // Discard on a later server task instead of in the middle of the current one.
        server.execute(() -> {
            if (!mob.isRemoved()) mob.discard();
        });
    }

    /** Player-initiated early return: the commission ends at the next virtual tick. */
    public static void endEarly(CompanionData data) {
        // The virtual tick's return phase uses the stored position, so just end now.
        data.setCommissionVirtualUntilTick(0L);
        ZallaBex.LOGGER.info("[Commission] virtual expedition ended early");
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Polls once every 20 server ticks, so completion can land up to 19 ticks after the stored
        // end tick.
        if (server.getTickCount() % POLL_INTERVAL_TICKS != 0) return;

        CompanionLedger ledger = CompanionLedger.get(server);
        // The end tick is compared against overworld game time, so callers of depart must pass a
        // tick on that same clock.
        long now = server.overworld().getGameTime();
        for (UUID owner : ledger.owners()) {
            CompanionData data = ledger.book(owner);
            if (!data.isOnVirtualExpedition() || now < data.getCommissionVirtualUntilTick()) continue;
            ServerPlayer player = Brain.deliverTo(owner);
            // The expedition waits until the owner is online and Koa is alive.
            if (player == null || !Brain.koaAlive(owner)) continue;
            complete(owner, data, server, player);
        }
    }

    private static void complete(UUID owner, CompanionData data, MinecraftServer server,
                                 ServerPlayer player) {
        // The end tick is zeroed before loot and summon run.
        data.setCommissionVirtualUntilTick(0L);
        deliverVirtualLoot(data);
        ZallaBex.LOGGER.info("[Commission] virtual {} complete — {}/{}",
                data.getCommissionKind(), data.getCommissionCollected(), data.getCommissionQuota());

        // Koa returns to her owner.
        CompanionPresence.summonFor(owner, player);
        // The summon may not yield an entity, so every later use of mob is null-guarded.
        WhispersEntity mob = CompanionPresence.findFor(server, owner);
        if (mob != null) {
            playTeleportFx(mob);
        }
        // A gather that fed a craft or build hands over to that goal instead of being
        // announced as a completed commission.
        if (CraftItemGoal.handleReturnFromGather(data, server, mob)) {
            data.clearCommission();        // craft ends the trip at the table
            if (mob != null) mob.setFollowEnabled(true);
            return;
        }
        if (BuildStructureGoal.handleReturnFromGather(data, server, mob)) {
            data.clearCommission();        // the build goal takes over from here
            if (mob != null) mob.setFollowEnabled(true);
            return;
        }
        if (mob != null) {
            WorldEventListener.fireCommissionComplete(mob, player);
        }
        data.clearCommission();
    }

    /**
     * Stacks the collected virtual loot into the plan's slot range — overflow is dropped.
     * A plan whose keyword maps to no item returns empty-handed (logged) rather than crashing.
     */
    private static void deliverVirtualLoot(CompanionData data) {
        String keyword = data.getCommissionTarget();
        String kind = data.getCommissionKind();
        int collected = data.getCommissionCollected();
        int quota = data.getCommissionQuota();
        // For example, a quota of 64 with 20 already collected delivers 44 items; a met or
        // exceeded quota delivers nothing.
        int remaining = quota - collected;
        if (remaining <= 0 || keyword == null || kind == null) return;
        Item item = ResourceLocator.resolveVirtualDrop(keyword, kind);
        if (item == null) {
            ZallaBex.LOGGER.warn("[Commission] virtual {} '{}' resolves to no item, returning empty-handed",
                    kind, keyword);
            return;
        }
        ItemStack stack = new ItemStack(item, remaining);
        CompanionInventory inv = data.getInventory();
        // Only slots 5 through 40 (36 slots) receive loot; slots below 5 are never touched. Each
        // insert hands back what didn't fit, which feeds the next slot.
        for (int slot = 5; slot < 41; slot++) {
            stack = inv.insertItem(slot, stack, false);
            if (stack.isEmpty()) break;
        }
        data.addCommissionCollected(remaining);   // credits the full remainder, even if some didn't fit
    }

    /** The summon/return glow — reused for the vanish. */
    public static void playTeleportFx(WhispersEntity mob) {
        // Particles and sound are only sent from a server level; elsewhere this does nothing.
        if (!(mob.level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.PORTAL, mob.getX(), mob.getY() + 1.0, mob.getZ(),
                60, 0.4, 0.8, 0.4, 0.1);
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL, 1.0f, 1.0f);
    }
}
