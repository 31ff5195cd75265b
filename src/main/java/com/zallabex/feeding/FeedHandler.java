package com.zallabex.feeding;

import com.zallabex.ZallaBex;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.marriage.MarriageHandler;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.net.ReplyDispatcher;
import com.zallabex.perception.EnvironmentSampler;
import com.zallabex.perception.WorldEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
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
import net.minecraft.world.item.UseAnim;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Feeds the companion food and drinks held by the player. Each feed is consumed right away
 * with particles and sound; the reaction is not sent immediately but batched per owner and
 * flushed as one {@code fed} LLM call once the player stops feeding
 * ({@link #BATCH_WINDOW_TICKS}), at most once per {@link #COOLDOWN_TICKS}. The last item of
 * the batch supplies the food name and quality of the reaction.
 */
public final class FeedHandler {

    /** How long after the last feed gesture to wait before merging + sending one LLM call. */
    private static final int BATCH_WINDOW_TICKS = 40;

    /** Minimum gap between two batch-triggered feeding reactions for the same owner. */
    private static final int COOLDOWN_TICKS = 400;

    /** Foods classified as "precious"; feeding one is also logged. */
    private static final Set<String> PRECIOUS_FOODS = Set.of(
            "golden_apple", "enchanted_golden_apple", "golden_carrot");

    /** Foods classified as "dubious" (raw disgust, poison). */
    private static final Set<String> DUBIOUS_FOODS = Set.of(
            "rotten_flesh", "spider_eye", "poisonous_potato", "pufferfish");

    /** Beyond the cooked_* prefix rule: foods whose registry id never carries the prefix but
     *  are still clearly cooked. Unknown foods fall through to "simple". */
    private static final Set<String> COOKED_FOODS = Set.of(
            "baked_potato", "bread", "pumpkin_pie",
            "mushroom_stew", "rabbit_stew", "beetroot_soup", "cookie");

    /** Brew quality tier component from Kaleidoscope Tavern. Looked up by resource id so this
     *  mod needs no compile-time dependency on that mod. */
    private static final ResourceLocation BREW_LEVEL_COMPONENT =
            ResourceLocation.fromNamespaceAndPath("kaleidoscope_tavern", "brew_level");

    /**
     * Matched by registry id, so no compile-time dependency on the other mod is needed.
     */
    private static final ResourceLocation MOLOTOV_ID =
            ResourceLocation.fromNamespaceAndPath("kaleidoscope_tavern", "molotov");

    /** Tier labels indexed by brew_level - 1. */
    private static final String[] BREW_TIERS =
            {"barely drinkable", "poor", "common", "fine", "craft", "vintage"};

    private record PendingFeed(String name, String quality) {}

    /** Per-owner accumulation of pending feeds. {@code feeder}/{@code companion} hold the
     *  references captured at the latest feed; the tick hook drops the batch if the feeder
     *  is gone before it flushes. */
    private static final class Batch {
        final List<PendingFeed> feeds = new ArrayList<>();
        long deadlineTick = -1;
        /**
         * -999 is far enough back that the first batch of a server run is never held by the
         * cooldown: at tick 0, 0 - (-999) = 999, which is at least 400.
         */
        long lastTriggerTick = -999; // last reaction fired from this batch; drives cooldown
        ServerPlayer feeder;
        WhispersEntity companion;
    }

    /**
     * Keyed by owner, so several companions of one owner share a single batch and cooldown.
     */
    private static final Map<UUID, Batch> BATCHES = new HashMap<>(); // key = owner UUID

    private FeedHandler() {}

    /** Drops all pending feed batches. */
    public static void reset() {
        // Also forgets each owner's last reaction tick, so the next batch is not held by a
        // cooldown.
        BATCHES.clear();
    }

    /** True if this item can be fed to the companion: anything with a food component,
     *  plus anything that counts as a drink. */
    public static boolean isFeedable(ItemStack stack) {
        return stack.has(DataComponents.FOOD) || isDrink(stack);
    }

    /** True if the held stack is something to feed the companion. Marriage rings are
     *  excluded — they go through MarriageHandler instead. */
    public static boolean offers(ItemStack held) {
        return !held.isEmpty() && !MarriageHandler.isMarriageRing(held) && isFeedable(held);
    }

    /** True for items without a food component that are drunk (UseAnim.DRINK), carry a
     *  Kaleidoscope Tavern brew level, or are a molotov. */
    private static boolean isDrink(ItemStack stack) {
        // An item with a food component is never a drink, even when its use animation is DRINK.
        if (stack.has(DataComponents.FOOD)) return false;
        return stack.getUseAnimation() == UseAnim.DRINK || brewLevel(stack) >= 1 || isMolotov(stack);
    }

    private static boolean isMolotov(ItemStack stack) {
        return MOLOTOV_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /** The brew_level component, or 0 if absent or if the component type isn't registered. */
    private static int brewLevel(ItemStack stack) {
        // The component type is resolved on every call. When it isn't registered, every item has
        // brew level 0.
        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(BREW_LEVEL_COMPONENT);
        if (type == null) return 0;
        Object value = stack.get(type);
        // A value of any type other than Integer counts as level 0.
        return value instanceof Integer level ? level : 0;
    }

    /** Feeds one item of the held stack to the companion: plays feedback and effects,
     *  records and consumes the item, and queues the batched reaction. */
    public static void onFed(ServerPlayer player, WhispersEntity companion,
                             ItemStack heldStack, InteractionHand hand) {
        MinecraftServer server = player.getServer();
        // Returns before any effect or consumption, so the stack stays intact.
        if (server == null) return;

        String name = itemName(heldStack);
        String quality = classifyQuality(heldStack);

        // Swing the feeding hand.
        player.swing(hand, true);

        // Local feedback on the action bar: "Fed golden apple".
        player.displayClientMessage(
                Component.literal("Fed " + name).withStyle(ChatFormatting.GRAY), true);

        // Spawn item particles + heart, play a sound, regardless of quality.
        spawnEatEffects(companion, heldStack);

        // Molotov: the companion catches fire.
        if (isMolotov(heldStack)) {
            // Six seconds is 120 ticks.
            companion.igniteForSeconds(6f);
            companion.playSound(SoundEvents.FIRECHARGE_USE, 1.0f, 1.0f);
        }

        // Face the feeder before the bite animation plays.
        companion.getLookControl().setLookAt(player);

        // Eating animation, for food and drinks alike.
        companion.startEating(24);

        // Record the feed before the stack is consumed.
        CompanionData.of(companion).recordFed(heldStack);

        // Consume one item.
        heldStack.shrink(1);

        UUID owner = companion.ownerId();
        // Without an owner, the item is still eaten and the effects still play, but no reaction is
        // queued.
        if (owner == null) return;
        Batch b = BATCHES.computeIfAbsent(owner, k -> new Batch());
        b.feeds.add(new PendingFeed(name, quality));
        // Every feed pushes the deadline back. Feeds at ticks 100 and 120 flush no earlier than
        // tick 160.
        b.deadlineTick = server.getTickCount() + BATCH_WINDOW_TICKS;
        // The latest feeder replaces any earlier one, so the reply goes to whoever fed last.
        b.feeder = player;
        b.companion = companion;
    }

    // === Batch flushing ===================================================

    /** Flushes any per-owner batch whose quiet window has expired. If the last reaction fired
     *  within {@link #COOLDOWN_TICKS}, the deadline is pushed to the end of the cooldown
     *  instead. A batch whose feeder is gone is dropped. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (BATCHES.isEmpty()) return;
        long tick = event.getServer().getTickCount();
        // Iterates a copy of the entries, so a change to BATCHES during the loop cannot disturb
        // the iteration.
        for (var e : new ArrayList<>(BATCHES.entrySet())) {
            Batch b = e.getValue();
            if (b.feeds.isEmpty()) continue;
            if (b.feeder != null && !b.feeder.isRemoved()) {
                if (tick < b.deadlineTick) continue;
                // A feed inside the cooldown moves the deadline to the cooldown's end. For
                // example, a reaction fired at tick 1000 and feeding stopping at 1100 (deadline
                // 1140) gives a new deadline of 1400. Feeds that arrive meanwhile join the same
                // batch.
                if (tick - b.lastTriggerTick < COOLDOWN_TICKS) {
                    b.deadlineTick = b.lastTriggerTick + COOLDOWN_TICKS;
                    continue;
                }
                flush(event.getServer(), e.getKey(), b);
                continue;
            }
            // The feeder is gone, so the pending feeds are discarded. The entry stays in the map,
            // so its lastTriggerTick still drives the cooldown for this owner.
            b.feeds.clear();
            b.feeder = null;
            b.companion = null;
        }
    }

    private static void flush(MinecraftServer server, UUID owner, Batch b) {
        // Guards against a batch already emptied or left without references.
        if (b.feeds.isEmpty() || b.feeder == null || b.companion == null) {
            return;
        }
        ServerPlayer player = b.feeder;
        WhispersEntity companion = b.companion;
        int count = b.feeds.size();
        // Only the last feed names the food and quality. The count covers every feed in the batch.
        PendingFeed last = b.feeds.get(count - 1);
        // The batch is emptied before the asynchronous call. Feeds arriving while the reply is
        // pending start a fresh batch and are held by the cooldown.
        b.lastTriggerTick = server.getTickCount(); // start the cooldown from this reaction
        b.feeds.clear();
        b.feeder = null;
        b.companion = null;
        // Marked on the owner, not the feeder.
        WorldEventListener.markExternalChatSent(owner, server.getTickCount());
        if ("precious".equals(last.quality)) {
            ZallaBex.LOGGER.info("[Boon] {} fed precious item: {}",
                    player.getGameProfile().getName(), last.name);
        }
        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "fed";
        req.foodName = last.name;
        req.feedQuality = last.quality;
        req.feedCount = count;
        req.userContent = "";
        req.targetName = "Whispers";
        req.environment = EnvironmentSampler.sample(companion.level(), player, companion);
        req.proximity = "Close";
        req.homeContext = EnvironmentSampler.sampleHomeContext(companion, player);
        req.surroundingsCensus = EnvironmentSampler.sampleSurroundingsCensus(player);
        Brain.chatWithThinking(companion, req,
                ai -> { WorldEventListener.clearExternalChat(owner); ReplyDispatcher.dispatch(player, companion, ai); },
                err -> { WorldEventListener.clearExternalChat(owner); player.sendSystemMessage(
                        Component.literal("[Whispers] feeding reaction failed: " + err.getMessage())
                                .withStyle(ChatFormatting.RED)); });
    }

    /** Item and heart particles sent through the server level, plus an eat or drink sound. */
    private static void spawnEatEffects(WhispersEntity companion, ItemStack food) {
        if (!(companion.level() instanceof ServerLevel serverLevel)) return;
        double ex = companion.getX();
        double ey = companion.getY() + companion.getEyeHeight() * 0.8;
        double ez = companion.getZ();

        // Item crumbs.
        serverLevel.sendParticles(
                new ItemParticleOption(ParticleTypes.ITEM, food),
                ex, ey, ez, 10, 0.1, 0.1, 0.1, 0.05);
        // Heart.
        serverLevel.sendParticles(
                ParticleTypes.HEART,
                ex, ey + 0.4, ez, 3, 0.25, 0.15, 0.25, 0.0);

        companion.playSound(isDrink(food) ? SoundEvents.GENERIC_DRINK : SoundEvents.GENERIC_EAT, 1.0f, 1.0f);
    }

    /** Drinks are checked first, then this mod's own items, then the food lists and the
     *  {@code cooked_*} prefix. Returns
     *  "drink" | "koa_feast" | "precious" | "dubious" | "cooked" | "simple". */
    static String classifyQuality(ItemStack stack) {
        // Drinks are checked first, so a drink from this mod is "drink", not "koa_feast".
        if (isDrink(stack)) return "drink";
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if ("zallabex".equals(key.getNamespace())) return "koa_feast";
        String path = key.getPath();
        if (PRECIOUS_FOODS.contains(path)) return "precious";
        if (DUBIOUS_FOODS.contains(path)) return "dubious";
        // The prefix catches ids such as cooked_beef and cooked_salmon.
        if (path.startsWith("cooked_") || COOKED_FOODS.contains(path)) return "cooked";
        return "simple";
    }

    /** Human-readable food name: the hover name for this mod's items, otherwise the registry
     *  path with spaces (e.g. "cooked beef"). Brewed items get their tier label appended
     *  ("glass bottle (craft quality)"). */
    private static String itemName(ItemStack stack) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if ("zallabex".equals(key.getNamespace())) {
            return stack.getHoverName().getString() + brewSuffix(stack);
        }
        // For example, golden_carrot becomes "golden carrot".
        return key.getPath().replace('_', ' ') + brewSuffix(stack);
    }

    private static String brewSuffix(ItemStack stack) {
        int level = brewLevel(stack);
        // Only levels 1 to 6 get a label. Level 3 gives " (common quality)", and any other level
        // gives no suffix.
        if (level >= 1 && level <= BREW_TIERS.length) {
            return " (" + BREW_TIERS[level - 1] + " quality)";
        }
        return "";
    }
}
