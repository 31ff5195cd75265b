/*
 * Handles a player offering a ring item to a companion: onRingOffered throttles per companion
 * owner, advances the marriage state in that companion's CompanionData, and asks Brain for a reply
 * that ReplyDispatcher delivers. Engagement rings move an unattached companion to ENGAGED; wedding
 * rings move any unmarried companion to MARRIED, reported as "married" from ENGAGED and "eloped"
 * otherwise. Only a transition consumes one ring and plays the ceremony effects. LAST_TRIGGER
 * holds the last trigger tick per owner and is cleared on server start, since the static map
 * outlives a server instance and tick counts start over.
 */
package com.zallabex.marriage;

import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.net.ReplyDispatcher;
import com.zallabex.perception.EnvironmentSampler;
import com.zallabex.perception.WorldEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class MarriageHandler {

    /**
     * 100 ticks is five seconds at the standard 20 ticks per second.
     */
    private static final int TRIGGER_COOLDOWN_TICKS = 100;

    private static final Set<ResourceLocation> ENGAGEMENT_RINGS = Set.of(
            ResourceLocation.fromNamespaceAndPath("mca", "engagement_ring"),
            ResourceLocation.fromNamespaceAndPath("mca", "engagement_ring_rg"));

    private static final Set<ResourceLocation> WEDDING_RINGS = Set.of(
            ResourceLocation.fromNamespaceAndPath("mca", "wedding_ring"),
            ResourceLocation.fromNamespaceAndPath("mca", "wedding_ring_rg"));

    /**
     * Keyed by the companion's owner UUID, not the offering player's.
     */
    private static final Map<UUID, Long> LAST_TRIGGER = new HashMap<>();

    private MarriageHandler() {}

    /**
     * True for any of the four ids in the two sets.
     */
    public static boolean isMarriageRing(ItemStack stack) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return ENGAGEMENT_RINGS.contains(key) || WEDDING_RINGS.contains(key);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        LAST_TRIGGER.clear();
    }

    public static void onRingOffered(ServerPlayer player, WhispersEntity companion,
                                     ItemStack held, InteractionHand hand) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        long tick = server.getTickCount();
        UUID owner = companion.ownerId();
        if (owner == null) return;
        Long last = LAST_TRIGGER.get(owner);
        // For example, last 1000 and now 1050 gives 50 < 100, so the offer is ignored; from tick
        // 1100 it passes. The tick is stored before the outcome is known, so "already_" outcomes
        // also start the cooldown.
        if (last != null && (tick - last) < TRIGGER_COOLDOWN_TICKS) return;
        LAST_TRIGGER.put(owner, tick);

        CompanionData data = CompanionData.of(companion);
        CompanionData.MarriageState state = data.getMarriageState();
        // Any item not in WEDDING_RINGS is treated as an engagement ring here.
        boolean weddingRing = WEDDING_RINGS.contains(BuiltInRegistries.ITEM.getKey(held.getItem()));

        String event;
        // MARRIED wins over every ring; without a wedding ring ENGAGED stays put and other states
        // become ENGAGED; a wedding ring always ends in MARRIED.
        if (state == CompanionData.MarriageState.MARRIED) {
            event = "already_married";
        } else if (!weddingRing) {
            if (state == CompanionData.MarriageState.ENGAGED) {
                event = "already_engaged";
            } else {
                event = "engaged";
                data.setMarriageState(CompanionData.MarriageState.ENGAGED);
            }
        } else {
            event = state == CompanionData.MarriageState.ENGAGED ? "married" : "eloped";
            data.setMarriageState(CompanionData.MarriageState.MARRIED);
        }
        // Only the two "already_" events leave the state unchanged.
        boolean transitioned = !event.startsWith("already_");
        // For example "wedding_ring" becomes "wedding ring".
        String ringName = BuiltInRegistries.ITEM.getKey(held.getItem()).getPath().replace('_', ' ');

        player.swing(hand, true);
        companion.getLookControl().setLookAt(player);

        if (transitioned) {
            spawnCeremonyEffects(companion);
            // The ring is consumed only when the state changed, so repeat offers keep it.
            held.shrink(1);
        }

        // Marked before the request and cleared in both callbacks, so the flag covers exactly the
        // time the reply is pending.
        WorldEventListener.markExternalChatSent(player.getUUID(), tick);
        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "marriage_ring";
        req.marriageEvent = event;
        req.ringName = ringName;
        // Empty because the reply is driven by marriageEvent and ringName, not by typed text.
        req.userContent = "";
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(companion.level(), player, companion);
        req.proximity = "Close";
        req.homeContext = EnvironmentSampler.sampleHomeContext(companion, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        Brain.chatWithThinking(companion, req,
                ai -> {
                    WorldEventListener.clearExternalChat(player.getUUID());
                    ReplyDispatcher.dispatch(player, companion, ai);
                },
                err -> {
                    WorldEventListener.clearExternalChat(player.getUUID());
                    player.sendSystemMessage(Component.literal("[Whispers] marriage reaction failed: " + err.getMessage())
                            .withStyle(ChatFormatting.RED));
                });
    }

    private static void spawnCeremonyEffects(WhispersEntity companion) {
        if (!(companion.level() instanceof ServerLevel serverLevel)) return;
        double ex = companion.getX();
        // Effects centre at 0.8 of the eye height; hearts are raised a further 0.4 blocks above
        // that.
        double ey = companion.getY() + companion.getEyeHeight() * 0.8;
        double ez = companion.getZ();
        serverLevel.sendParticles(ParticleTypes.HEART, ex, ey + 0.4, ez, 12, 0.4, 0.3, 0.4, 0.0);
        serverLevel.sendParticles(ParticleTypes.END_ROD, ex, ey, ez, 20, 0.5, 0.6, 0.5, 0.02);
        companion.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.0f);
    }
}
