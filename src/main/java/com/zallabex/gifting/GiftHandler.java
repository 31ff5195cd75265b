package com.zallabex.gifting;

import com.zallabex.ZallaBex;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.net.ReplyDispatcher;
import com.zallabex.perception.EnvironmentSampler;
import com.zallabex.perception.WorldEventListener;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Delivers item gifts and item takes to the companion as context-LLM calls
 * (trigger_type="gift" / "item_taken"), and tracks the companion's own inventory
 * changes during open menu sessions so they aren't mistaken for gifts or takes.
 */
public final class GiftHandler {

    /** Max gift notifications per container close — anything beyond is logged only. */
    private static final int MAX_GIFTS_PER_CLOSE = 3;

    /** Max taken stacks named in one "item_taken" notification; the rest are counted. */
    private static final int MAX_TAKES_PER_CLOSE = 3;

    /** Probability that "item_taken" actually reaches the LLM for one close. */
    private static final double TAKE_REACTION_PROBABILITY = 0.2;

    private GiftHandler() {}

    /** Changes the companion made to its own inventory while menus on the bag are open.
     *  {@code openMenus} counts the open menus; the session is removed when the last one
     *  closes. */
    private static final class Session {
        final List<ItemStack> acquired = new ArrayList<>();
        final List<ItemStack> consumed = new ArrayList<>();
        int openMenus;
    }

    /** What {@link #endMenuSession} hands back: the companion's own acquired and consumed stacks. */
    public record MenuSessionDiff(List<ItemStack> acquired, List<ItemStack> consumed) {}

    // Keyed by bag identity.
    private static final Map<IItemHandler, Session> SESSIONS = new java.util.IdentityHashMap<>();

    /** Starts tracking this bag's self-managed changes for one more open menu. */
    public static void beginMenuSession(IItemHandler bag) {
        // The first open creates the session with a count of 1. Every later open on the same
        // handler object adds 1.
        SESSIONS.computeIfAbsent(bag, k -> new Session()).openMenus++;
    }

    /** One menu on the bag closed. Returns a copy of the accumulated self-changes (empty if
     *  no session exists) and removes the session once the last open menu has closed. */
    public static MenuSessionDiff endMenuSession(IItemHandler bag) {
        Session s = SESSIONS.get(bag);
        if (s == null) return new MenuSessionDiff(List.of(), List.of());
        // The copies leave the caller's lists unaffected by later records.
        MenuSessionDiff out = new MenuSessionDiff(
                new ArrayList<>(s.acquired), new ArrayList<>(s.consumed));
        // The lists are never cleared while menus stay open. With two menus open, if the companion
        // acquires 2 bread, the first close returns the 2 bread, and the second close returns them
        // again along with anything recorded later.
        if (--s.openMenus <= 0) {
            SESSIONS.remove(bag);
        }
        return out;
    }

    /** The companion acquired {@code count} of {@code kind} itself while a menu session
     *  covers {@code bag}; ignored when no session exists. */
    public static void recordSelfAcquired(IItemHandler bag, ItemStack kind, int count) {
        Session s = SESSIONS.get(bag);
        // Outside a session the change is not recorded at all, so later diffs cannot subtract it.
        if (s == null || count <= 0 || kind.isEmpty()) return;
        // The copy keeps the stack's components, so totalOfKind matches it against the bag stacks.
        s.acquired.add(kind.copyWithCount(count));
    }

    /** The companion consumed {@code count} of {@code kind} itself — without this the
     *  before/after diff would count consumed items as taken by the owner. */
    public static void recordSelfConsumed(IItemHandler bag, ItemStack kind, int count) {
        Session s = SESSIONS.get(bag);
        if (s == null || count <= 0 || kind.isEmpty()) return;
        s.consumed.add(kind.copyWithCount(count));
    }

    /** Fires one 'gift' call per gifted stack, capped at {@link #MAX_GIFTS_PER_CLOSE};
     *  the rest are only logged. */
    public static void deliverGifts(ServerPlayer giver, WhispersEntity recipient, List<ItemStack> gifts) {
        if (gifts.isEmpty()) return;

        // With 5 gifts, 3 calls fire and the log reports 2 dropped.
        int limit = Math.min(gifts.size(), MAX_GIFTS_PER_CLOSE);
        for (int i = 0; i < limit; i++) {
            fireOne(giver, recipient, gifts.get(i), "gift");
        }

        if (gifts.size() > limit) {
            ZallaBex.LOGGER.info("[Gift] {} additional gift events dropped to avoid LLM spam",
                    gifts.size() - limit);
        }
    }

    /** Gives a single worn piece as a gift: fires one plain 'gift' call, bypassing the cap
     *  in {@link #deliverGifts}. */
    public static void deliverWornGift(ServerPlayer giver, WhispersEntity recipient, ItemStack stack) {
        // Always fires exactly one call, so a worn piece is never dropped by MAX_GIFTS_PER_CLOSE.
        fireOne(giver, recipient, stack, "gift");
    }

    /** Stacks the owner took from the companion: with probability
     *  {@link #TAKE_REACTION_PROBABILITY}, fires one 'item_taken' call naming them. */
    public static void deliverTakes(ServerPlayer giver, WhispersEntity recipient, List<ItemStack> takes) {
        // An empty list returns before the roll.
        if (takes.isEmpty()) return;
        // One roll per call, not per stack.
        if (ThreadLocalRandom.current().nextDouble() >= TAKE_REACTION_PROBABILITY) return;

        MinecraftServer server = giver.getServer();
        if (server == null) return;
        // Marked before the call. Both the reply and the error callback clear it.
        WorldEventListener.markExternalChatSent(giver.getUUID(), server.getTickCount());

        // One LLM call regardless of how many stacks vanished; the list becomes prose
        // ("cobblestone, planks and 3 more").
        StringBuilder sb = new StringBuilder();
        // Five taken stacks give three names followed by " and 2 more".
        int limit = Math.min(takes.size(), MAX_TAKES_PER_CLOSE);
        for (int i = 0; i < limit; i++) {
            if (i > 0) sb.append(", ");
            sb.append(humanReadableName(takes.get(i)));
        }
        if (takes.size() > limit) {
            sb.append(" and ").append(takes.size() - limit).append(" more");
        }

        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = "item_taken";
        req.giftName = sb.toString();
        req.userContent = "";
        req.targetName = "Whispers";
        req.environment = com.zallabex.perception.EnvironmentSampler.sample(recipient.level(), giver, recipient);
        req.proximity = "Close";
        req.homeContext = com.zallabex.perception.EnvironmentSampler.sampleHomeContext(recipient, giver);
        req.surroundingsCensus = com.zallabex.perception.EnvironmentSampler.sampleSurroundingsCensus(giver);

        Brain.chatWithThinking(recipient, req,
                ai -> { WorldEventListener.clearExternalChat(giver.getUUID()); ReplyDispatcher.dispatch(giver, recipient, ai); },
                err -> { WorldEventListener.clearExternalChat(giver.getUUID()); giver.sendSystemMessage(
                        Component.literal("[Whispers] item_taken delivery failed: " + err.getMessage())
                                .withStyle(ChatFormatting.RED)); });
    }

    private static void fireOne(ServerPlayer giver, WhispersEntity recipient,
                                ItemStack stack, String triggerType) {
        MinecraftServer server = giver.getServer();
        // Without a server, nothing is marked or sent.
        if (server == null) return;

        // Marked as an external chat until the reply or error arrives.
        WorldEventListener.markExternalChatSent(giver.getUUID(), server.getTickCount());

        Models.ChatRequest req = new Models.ChatRequest();
        req.triggerType = triggerType;
        req.giftName = humanReadableName(stack);
        req.userContent = "";
        req.targetName = "Whispers";
        req.environment = com.zallabex.perception.EnvironmentSampler.sample(recipient.level(), giver, recipient);
        req.proximity = "Close";
        req.homeContext = com.zallabex.perception.EnvironmentSampler.sampleHomeContext(recipient, giver);
        req.surroundingsCensus = com.zallabex.perception.EnvironmentSampler.sampleSurroundingsCensus(giver);

        Brain.chatWithThinking(recipient, req,
                ai -> { WorldEventListener.clearExternalChat(giver.getUUID()); ReplyDispatcher.dispatch(giver, recipient, ai); },
                err -> { WorldEventListener.clearExternalChat(giver.getUUID()); giver.sendSystemMessage(
                        Component.literal("[Whispers] " + triggerType + " delivery failed: " + err.getMessage())
                                .withStyle(ChatFormatting.RED)); });
    }

    /** Computes the increases between the before and after lists. For each unique item kind,
     *  emits one stack with count = (after - before - companion-acquired), if positive, so
     *  items the companion acquired itself don't count as gifts. */
    public static List<ItemStack> diffNewItems(List<ItemStack> before, List<ItemStack> after,
                                                 List<ItemStack> selfAcquired) {
        List<ItemStack> result = new ArrayList<>();
        List<ItemStack> emittedKinds = new ArrayList<>();

        for (ItemStack post : after) {
            if (post.isEmpty()) continue;
            // Each kind is reported at most once, even when it fills several slots.
            if (alreadyEmitted(emittedKinds, post)) continue;

            // Totals span every stack of the kind, so a kind split across slots is handled once.
            // For example, before has 10, after has 32 + 8, and the companion acquired 5: 40 - 10
            // - 5 = 25 gifted.
            int beforeCount = totalOfKind(before, post);
            int afterCount = totalOfKind(after, post);
            int delta = afterCount - beforeCount
                    - totalOfKind(selfAcquired, post);

            if (delta > 0) {
                ItemStack giftStack = post.copy();
                giftStack.setCount(delta);
                result.add(giftStack);
                // A kind is marked only when it yields a result. Later stacks of an unmarked kind
                // compute the same non-positive delta and add nothing.
                emittedKinds.add(post);
            }
        }
        return result;
    }

    /** Symmetric to {@link #diffNewItems}, for items taken out: emits one stack per depleted
     *  kind with count = (before - after - companion-consumed), if positive, so items the
     *  companion consumed itself don't count as taken. */
    public static List<ItemStack> diffRemovedItems(List<ItemStack> before, List<ItemStack> after,
                                                     List<ItemStack> selfConsumed) {
        List<ItemStack> result = new ArrayList<>();
        List<ItemStack> emittedKinds = new ArrayList<>();

        for (ItemStack pre : before) {
            if (pre.isEmpty()) continue;
            if (alreadyEmitted(emittedKinds, pre)) continue;

            // For example, before has 20, after has 12, and the companion consumed 3: 20 - 12 - 3
            // = 5 taken.
            int beforeCount = totalOfKind(before, pre);
            int afterCount = totalOfKind(after, pre);
            int delta = beforeCount - afterCount
                    - totalOfKind(selfConsumed, pre);

            if (delta > 0) {
                ItemStack takenStack = pre.copy();
                takenStack.setCount(delta);
                result.add(takenStack);
                emittedKinds.add(pre);
            }
        }
        return result;
    }

    private static int totalOfKind(List<ItemStack> list, ItemStack kind) {
        int total = 0;
        for (ItemStack s : list) {
            // Kinds must match in both item and components, so differently named or enchanted
            // copies count separately.
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, kind)) {
                total += s.getCount();
            }
        }
        return total;
    }

    private static boolean alreadyEmitted(List<ItemStack> emitted, ItemStack kind) {
        for (ItemStack e : emitted) {
            if (ItemStack.isSameItemSameComponents(e, kind)) return true;
        }
        return false;
    }

    private static String humanReadableName(ItemStack stack) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String name = key.getPath().replace('_', ' ');
        // Counts above one are appended, so 12 oak_planks becomes "oak planks x12".
        return stack.getCount() > 1 ? name + " x" + stack.getCount() : name;
    }
}
