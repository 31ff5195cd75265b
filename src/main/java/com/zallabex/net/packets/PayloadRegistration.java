/*
 * Wires each custom payload to its codec and a handler when NeoForge fires the
 * payload-registration event. Client-bound payloads go straight to client-side classes such as
 * BrainClient, TTSPlayer and the hub and confirmation screens. Every server-bound handler here
 * first checks that the context player is a ServerPlayer, then passes that player to server logic,
 * so each action belongs to the sending connection. Hub traffic is a round trip: a query or button
 * press ends with CompanionOps.buildSnapshot being sent back to the same player, and
 * CompanionHubScreen.handleServerState consumes it.
 */
package com.zallabex.net.packets;

import com.zallabex.building.BuildConfirmGate;
import com.zallabex.client.BrainClient;
import com.zallabex.client.TTSPlayer;
import com.zallabex.client.hub.BuildConfirmScreen;
import com.zallabex.client.hub.CompanionHubScreen;
import com.zallabex.client.hub.GestureAskScreen;
import com.zallabex.companion.CompanionData;
import com.zallabex.companion.CompanionOps;
import com.zallabex.compat.PatPatCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.interaction.GestureInvites;
import com.zallabex.interaction.GestureRequests;
import com.zallabex.interaction.PlayerBonds;
import com.zallabex.inventory.CompanionMenu;
import com.zallabex.music.Improv;
import com.zallabex.net.Brain;
import com.zallabex.presence.CompanionPresence;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers every Whispers payload and its handler via {@link RegisterPayloadHandlersEvent}.
 */
@EventBusSubscriber(modid = "zallabex")
public final class PayloadRegistration {

    /**
     * All members are static, so the private constructor only keeps the class from being
     * instantiated.
     */
    private PayloadRegistration() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterPayloadHandlersEvent event) {
        // The version string applies to every payload registered through this registrar, and
        // NeoForge compares it with the other side's during network negotiation. Changing it means
        // client and server must carry the same value again.
        final PayloadRegistrar r = event.registrar("10");

        // Server → client
        r.playToClient(ThinkPayload.TYPE,
                ThinkPayload.STREAM_CODEC,
                (payload, ctx) -> BrainClient.onThink(payload));

        // Client → server
        r.playToServer(ThoughtPayload.TYPE,
                ThoughtPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // Anything other than a ServerPlayer in the context is ignored, so Brain only
                    // ever sees a real server-side sender.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        Brain.onThought(sp, payload);
                    }
                });

        r.playToServer(HelloPayload.TYPE,
                HelloPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        Brain.onHello(sp, payload);
                    }
                });

        // Server → client: play a spoken line from a server path.
        r.playToClient(PlayAudioPayload.TYPE,
                PlayAudioPayload.STREAM_CODEC,
                (payload, ctx) -> TTSPlayer.playFromServerPath(payload.audioUrlPath()));

        // Server → client: help-hub state snapshot.
        r.playToClient(HubStatePayload.TYPE,
                HubStatePayload.STREAM_CODEC,
                (payload, ctx) -> CompanionHubScreen.handleServerState(payload));

        // Client → server: help-hub screen opened — send a fresh snapshot.
        r.playToServer(HubQueryPayload.TYPE,
                HubQueryPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        MinecraftServer srv = sp.getServer();
                        // Without a server there is nothing to build a snapshot from, so the query
                        // is dropped and no reply is sent.
                        if (srv == null) {
                            return;
                        }
                        // The snapshot is built for this player and sent only to them. It answers
                        // the query with the current companion state.
                        PacketDistributor.sendToPlayer(sp, CompanionOps.buildSnapshot(srv, sp));
                    }
                });

        // Client → server: help-hub button pressed.
        r.playToServer(HubActionPayload.TYPE,
                HubActionPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        MinecraftServer srv = sp.getServer();
                        // This check comes before dispatch, so with no server neither the action
                        // nor the closing snapshot runs.
                        if (srv == null) {
                            return;
                        }
                        handleHubAction(payload, sp, srv);
                    }
                });

        // Server → client: ask the player to confirm a build.
        r.playToClient(BuildConfirmPayload.TYPE,
                BuildConfirmPayload.STREAM_CODEC,
                (payload, ctx) -> BuildConfirmScreen.handleRequest(payload));

        // Client → server: the player's answer. Keyed on the SENDER's own
        // UUID, so a client can only ever answer its own confirmations.
        r.playToServer(BuildConfirmReplyPayload.TYPE,
                BuildConfirmReplyPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        BuildConfirmGate.answer(sp.getUUID(), payload.requestId(), payload.accept());
                    }
                });

        // Client → server: an improv phrase from the player.
        r.playToServer(ImprovPhrasePayload.TYPE,
                ImprovPhrasePayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        Improv.heard(sp, payload.rows(), false);
                    }
                });

        // Client → server: a gesture request.
        r.playToServer(GesturePayload.TYPE,
                GesturePayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        GestureRequests.handle(sp, payload);
                    }
                });

        // Server → client: a gesture effect.
        r.playToClient(GestureFxPayload.TYPE,
                GestureFxPayload.STREAM_CODEC,
                (payload, ctx) -> PatPatCompat.onFx(payload));

        // Server → client: a gesture invite for the player to answer.
        r.playToClient(GestureAskPayload.TYPE,
                GestureAskPayload.STREAM_CODEC,
                (payload, ctx) -> GestureAskScreen.handleRequest(payload));

        // Client → server: the player's Yes/No on a gesture invite, answered
        // as the sending player.
        r.playToServer(GestureAnswerPayload.TYPE,
                GestureAnswerPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        // Unlike the build reply, this passes the whole ServerPlayer rather than
                        // just its UUID, so GestureInvites works with the answering player itself.
                        GestureInvites.answer(sp, payload.requestId(), payload.accept());
                    }
                });

        // Server → client: a player-bond update.
        r.playToClient(PlayerBondPayload.TYPE,
                PlayerBondPayload.STREAM_CODEC,
                (payload, ctx) -> PlayerBonds.clientSet(payload));
    }

    /** Dispatch a help-hub button press, then push a fresh snapshot back. */
    private static void handleHubAction(HubActionPayload payload, ServerPlayer sp, MinecraftServer srv) {
        // The action arrives as a plain int ordinal. If fromOrdinal returns null, the press is
        // ignored and no snapshot goes back.
        HubAction a = HubAction.fromOrdinal(payload.action());
        if (a == null) {
            return;
        }
        // Every branch except OPEN_BACKPACK falls through to the snapshot at the end. The hub
        // therefore redraws from server state after each action instead of guessing the result
        // locally.
        switch (a) {
            case SUMMON -> CompanionOps.summon(sp);
            case STAY -> CompanionOps.stay(sp);
            case FOLLOW -> CompanionOps.follow(sp);
            // The quiet flag is set by the player's UUID rather than the player object, unlike the
            // neighbouring operations.
            case QUIET_ON -> CompanionOps.setQuiet(sp.getUUID(), true);
            case QUIET_OFF -> CompanionOps.setQuiet(sp.getUUID(), false);
            // payload.arg() is read only by this branch and ignored by every other action in the
            // switch.
            case SET_CHATTY -> CompanionOps.setChatty(sp, payload.arg());
            case COMBAT_STRONG -> CompanionOps.setCombatMode(sp, CompanionData.CombatMode.STRONG);
            case COMBAT_WEAK -> CompanionOps.setCombatMode(sp, CompanionData.CombatMode.WEAK);
            case OPEN_BACKPACK -> {
                // If the player has no present companion, nothing opens, and the return below
                // still skips the snapshot.
                WhispersEntity companion = CompanionPresence.of(sp);
                if (companion != null) {
                    CompanionData cd = CompanionData.of(companion);
                    // The menu factory captures this companion and its CompanionData inventory, so
                    // the opened container edits that companion's own items.
                    sp.openMenu(new SimpleMenuProvider(
                            (id, inv, p) -> new CompanionMenu(id, inv, cd.getInventory(), companion),
                            Component.translatable("container.zallabex.companion")));
                }
                return; // opens a menu; no snapshot is sent
            }
            case DESPAWN -> CompanionOps.despawn(sp);
            case BUILD_MODE_AUTO -> CompanionOps.setBuildMode(sp, CompanionData.BuildMode.AUTO);
            case BUILD_MODE_SURVIVAL -> CompanionOps.setBuildMode(sp, CompanionData.BuildMode.SURVIVAL);
            case BUILD_MODE_CREATIVE -> CompanionOps.setBuildMode(sp, CompanionData.BuildMode.CREATIVE);
            case UNDO_BUILD -> CompanionOps.undoBuild(sp);
            // Any enum constant not listed here does nothing but still reaches the snapshot, so
            // the client gets a refresh.
            default -> {
            }
        }
        // Sent after the action has run, so the snapshot shows its effect. For example, after STAY
        // the reply already carries the changed state.
        PacketDistributor.sendToPlayer(sp, CompanionOps.buildSnapshot(srv, sp));
    }
}
