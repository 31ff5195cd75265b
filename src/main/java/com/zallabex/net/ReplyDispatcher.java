package com.zallabex.net;

import com.zallabex.ZallaBex;
import com.zallabex.ai.GoalPursuit;
import com.zallabex.ai.dispatch.ActionDispatcher;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Routes a relay reply: replies with text are queued for pacing in {@link ReplyPacer}; replies
 * without text show their moments notice (or an empty-reply line) and run their action directly.
 * Moments notices render from the key {@code zallabex.moments.{kind}} with the name as argument,
 * so the client localizes them.
 */
public final class ReplyDispatcher {
    private ReplyDispatcher() {}

    /** Dispatch a reply to {@code body}. Must run on the server thread. */
    public static void dispatch(ServerPlayer player, WhispersEntity body, Models.AIResponse ai) {
        // A reply the relay held back shows nothing, dispatches nothing, and is not reported to
        // GoalPursuit.
        if (ai == null || ai.notWoken) return;
        // An entity with no owner falls back to the player, so the lane and the stored name are
        // keyed by the player.
        UUID owner = body.ownerId() != null ? body.ownerId() : player.getUUID();

        MinecraftServer tickSource = player.getServer();
        if (tickSource != null) {
            // Runs before the text check so both the text path and the no-text path are recorded;
            // it is skipped only without a server.
            GoalPursuit.noteReply(owner, tickSource.getTickCount(), GoalPursuit.isTask(ai.action));
        }

        if (ai.text == null || ai.text.isEmpty()) {
            // No text: only the chat moments notice, keyed by kind.
            if (ai.momentsNotice != null && !ai.momentsNotice.isEmpty()) {
                String noticeName = ai.characterName != null && !ai.characterName.isEmpty()
                        ? ai.characterName : body.getCachedCharacterName();
                ReplyPacer.momentsNotice(player, noticeName, ai.momentsNotice);
            } else {
                player.sendSystemMessage(Component.literal("[Whispers] (empty reply)")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            // A reply with no text still runs its action, directly and without pacing.
            ActionDispatcher.dispatch(body, ai.action);
            return;
        }

        String speaker = speakerName(owner, ai);
        // Set before the server check, so the entity keeps the new name even when the reply is
        // then dropped.
        body.setCachedCharacterName(speaker);
        body.setThinking(false);

        MinecraftServer server = player.getServer();
        if (server == null) {
            // No server, no pacer lane: the reply is dropped.
            ZallaBex.LOGGER.warn("[Whispers] reply for a player with no server, dropped: {}", ai.text);
            return;
        }
        CompanionData.of(server, owner).setCharacterName(speaker);
        ReplyPacer.enqueue(server, owner, player, speaker, ai, body);
    }

    /**
     * Dispatch a reply with no entity to voice it: text is queued for chat delivery, otherwise the
     * moments notice is shown and the action goes to the away dispatcher. Must run on the server
     * thread.
     */
    public static void dispatchAway(UUID owner, ServerPlayer recipient, MinecraftServer server, Models.AIResponse ai) {
        if (ai == null || ai.notWoken) return;
        String speaker = speakerName(owner, ai);
        if (ai.text == null || ai.text.isEmpty()) {
            // Unlike dispatch, an absent notice shows no empty-reply line here; momentsNotice just
            // returns on a null or empty kind.
            ReplyPacer.momentsNotice(recipient, speaker, ai.momentsNotice);
            ActionDispatcher.dispatchAway(server, owner, recipient, ai.action);
            return;
        }
        ReplyPacer.enqueue(server, owner, recipient, speaker, ai, null);
    }

    /** The speaker name: the owner's companion name for a fake player, otherwise the relay's
     *  character name ("Whispers" if the relay sent a blank one). */
    private static String speakerName(UUID owner, Models.AIResponse ai) {
        // For a fake owner, the relay's characterName is ignored.
        if (Brain.isFake(owner)) {
            return Brain.ownerCompanionName(owner);
        }
        return ai.characterName != null && !ai.characterName.isEmpty() ? ai.characterName : "Whispers";
    }
}
