package com.zallabex.interaction;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.net.ReplyDispatcher;
import com.zallabex.perception.EnvironmentSampler;
import com.zallabex.perception.WorldEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/** Reacts to a player hitting a companion.
 *  Outside a fight any hit gives her a small shove. Only her owner's hit is told to the model, together
 *  with what was swung, and at most once per cooldown. A hit in the middle of a fight counts as a slip.
 *
 *  Someone else hitting your companion gets no reaction beyond the shove. */
public final class BonkListener {

    /**
     * Static holder for event handlers. No instances.
     */
    private BonkListener() {}

    /** One model reaction per fifteen seconds. */
    private static final long COOLDOWN_TICKS = 300;

    // ---- Telling a fight from a whack ----

    /** How long after a blow between the player and a mob a hit on her still counts as part of the fight. */
    private static final long COMBAT_WINDOW_TICKS = 200;

    /** Radius searched for mobs that target the player or her. */
    private static final double HUNTER_SCAN_RADIUS = 16.0;

    /** Last game tick each player dealt or took a blow in a fight with a mob. */
    private static final Map<UUID, Long> LAST_BLOW = new HashMap<>();

    /** Knockback strength of a shove. */
    private static final double SHOVE_STRENGTH = 0.4;

    /** Minimum ticks between two shoves. */
    private static final long SHOVE_GAP_TICKS = 10;

    /**
     * LAST_BONK is keyed by the owner's UUID and LAST_SHOVE by the companion's. The -999 default
     * makes the first gap at least 999 ticks, so a first hit always clears both cooldowns.
     */
    private static final Map<UUID, Long> LAST_BONK = new HashMap<>();
    private static final Map<UUID, Long> LAST_SHOVE = new HashMap<>();

    /**
     * Clears all three maps. Nothing here outlives a reset.
     */
    public static void reset() {
        LAST_BLOW.clear();
        LAST_BONK.clear();
        LAST_SHOVE.clear();
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getTarget() instanceof WhispersEntity companion)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        // Bonk and shove times use this server tick counter. LAST_BLOW uses level game time and is
        // only ever compared with level game time.
        long now = server.getTickCount();

        // A hit during a fight is taken as an accident: no shove, no reaction.
        if (inFight(player, companion)) {
            ZallaBex.LOGGER.info("[Bonk] hit her mid-fight, treated as a slip");
            return;
        }
        // The shove comes after the fight check and before the owner check, so any player's hit
        // outside a fight still pushes her.
        shove(companion, player, now);

        UUID owner = companion.ownerId();
        // A companion with no owner is shoved but never told.
        if (owner == null || !companion.isOwner(player)) {
            ZallaBex.LOGGER.info("[Bonk] {} hit {}'s companion; no reaction",
                    player.getGameProfile().getName(), Brain.ownerName(owner));
            return;
        }
        // Example: a told hit at tick 1000 blocks the next one until tick 1300.
        if (now - LAST_BONK.getOrDefault(owner, -999L) < COOLDOWN_TICKS) return;
        LAST_BONK.put(owner, now);

        ItemStack held = player.getMainHandItem();
        // The registry namespace is dropped and underscores become spaces, so "diamond_sword"
        // becomes "diamond sword".
        String toolName = held.isEmpty()
                ? "bare hand"
                : BuiltInRegistries.ITEM.getKey(held.getItem()).getPath().replace('_', ' ');

        companion.getLookControl().setLookAt(player);

        // Mark the chat as in flight until the model answers.
        WorldEventListener.markExternalChatSent(player.getUUID(), now);
        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "player_bonk";
        req.giftName = toolName;
        req.userContent = "";
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(companion.level(), player, companion);
        req.proximity = "Close";
        req.homeContext = EnvironmentSampler.sampleHomeContext(companion, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        // Both callbacks clear the in-flight mark, so it is released on a reply and on an error
        // alike.
        Brain.chatWithThinking(companion, req, ai -> {
                    WorldEventListener.clearExternalChat(player.getUUID());
                    ReplyDispatcher.dispatch(player, companion, ai);
                },
                err -> {
                    WorldEventListener.clearExternalChat(player.getUUID());
                    player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "[Whispers] bonk reaction failed: " + err.getMessage())
                            .withStyle(ChatFormatting.RED));
                });
    }

    /** Stamps the fight window on every blow between a player and a mob, whichever of them struck. */
    @SubscribeEvent
    public static void onBlow(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        Level level = victim.level();
        // Fight windows are only tracked on the server.
        if (level.isClientSide()) return;
        Entity attacker = event.getSource().getEntity();
        ServerPlayer player;
        // Only blows between a player and a Mob count. The source's entity is the one responsible,
        // such as an arrow's shooter. Player-versus-player blows and blows on her stamp nothing.
        if (victim instanceof ServerPlayer vp && attacker instanceof Mob) {
            player = vp;
        } else if (attacker instanceof ServerPlayer ap && victim instanceof Mob) {
            player = ap;
        } else {
            return;
        }
        // Keyed by the player, whichever side struck.
        LAST_BLOW.put(player.getUUID(), level.getGameTime());
    }

    /** Whether the player is in a fight: she is defending, a blow landed recently, or a nearby mob
     *  targets the player or her. */
    public static boolean inFight(ServerPlayer player, WhispersEntity companion) {
        PendingAction pending = companion.getPendingAction();
        // A pending DEFEND counts as a fight regardless of the blow window.
        if (pending != null && pending.verb() == ActionVerb.DEFEND) return true;

        Long blowAt = LAST_BLOW.get(player.getUUID());
        // Example: a blow at game time 5000 makes hits before 5200 part of the fight.
        if (blowAt != null
                && player.level().getGameTime() - blowAt < COMBAT_WINDOW_TICKS) return true;

        // The box grows 16 blocks around the player, not around her. A mob targeting her from
        // farther away is not found.
        AABB box = player.getBoundingBox().inflate(HUNTER_SCAN_RADIUS);
        return !player.level().getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && (m.getTarget() == player || m.getTarget() == companion)).isEmpty();
    }

    private static void shove(WhispersEntity companion, ServerPlayer player, long now) {
        UUID her = companion.getUUID();
        // At most one shove per companion every 10 ticks, whoever hits.
        if (now - LAST_SHOVE.getOrDefault(her, -999L) < SHOVE_GAP_TICKS) return;
        // Riding, carrying or sleeping skips the shove without stamping the time.
        if (companion.isPassenger() || companion.isVehicle()
                || companion.getPose() == Pose.SLEEPING) return;
        LAST_SHOVE.put(her, now);

        // She's pushed AWAY from the player, along the direction the player is looking.
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        // knockback pushes against the given vector, and (sin, -cos) is the reverse of the look
        // direction. The net push is the way the player faces: yaw 0 gives (0, -1) and moves her
        // toward +Z.
        companion.knockback(SHOVE_STRENGTH, Mth.sin(yaw), -Mth.cos(yaw));
    }
}
