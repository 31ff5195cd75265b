package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.gifting.GiftHandler;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.perception.WorldEventListener;
import com.zallabex.presence.VirtualExpedition;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * CRAFT action with depth-capped recipe chains.
 *
 * Pipeline:
 *   1. Parse the "item:N" request into a target item and count; rounds
 *      = ceil(count / outputPerRound) of the target recipe.
 *   2. Try 2x2 recipes first, then 3x3 ones. Each ingredient is taken from
 *      the bag if any option is present, otherwise one of its options is
 *      crafted through a 2x2 recipe, up to MAX_CHAIN_DEPTH levels deep.
 *   3. Producer steps come first in the plan (adjacent steps on the same
 *      recipe merge), the target step last.
 *   4. After the work wind-up the plan is executed: ingredients are pulled
 *      from the bag (abort if they ran out), intermediate outputs go back
 *      into the bag, the final output is delivered to the player.
 *
 * When no recipe can be planned and a virtual gather source exists for the
 * largest missing material, the companion records a craft intent, leaves on
 * a gather expedition and resumes the craft on return.
 */
public class CraftItemGoal extends AbstractActionGoal {

    private static final int WORK_TICKS = 40;         // 2s visible work at craft-end
    private static final int SWING_INTERVAL_TICKS = 8;
    // Per-action craft ceiling.
    private static final int MAX_OUTPUT_COUNT = 64;

    // Before working, the companion walks to a crafting table within
    // TABLE_SCAN_RADIUS blocks. No nearby table → craft in place.
    private static final int TABLE_SCAN_RADIUS = 8;
    private static final double TABLE_WORK_RANGE_SQR = 3.5 * 3.5;
    private static final double MOVE_SPEED = 1.1;

    private List<PlannedStep> steps;   // consolidated, execution order
    private ItemStack perRound;        // target output per round (crafted last)
    private BlockPos tablePos;   // nearby crafting table, if any
    private int workTicks;
    private boolean workStarted; // wind-up over (table reached or no table)
    private boolean done;

    private record PlannedStep(RecipeHolder<CraftingRecipe> recipe, int rounds) {}

    public CraftItemGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.CRAFT;
    }

    // ── scheme: resolve + plan everything up front ──

    @Override
    protected boolean canStartAction() {
        var action = mob.getPendingAction();
        MinecraftServer server = mob.level().getServer();
        if (action == null || server == null) return false;

        ParsedParam parsed = parseParam(action.param());
        if (parsed == null) return fail("missing param");

        Item targetItem = resolveItem(parsed.name);
        if (targetItem == null || targetItem == Items.AIR) {
            return fail("unknown item '" + parsed.name + "'");
        }

        List<RecipeHolder<CraftingRecipe>> candidates = recipesFor(server, targetItem);
        if (candidates.isEmpty()) {
            return fail("no crafting recipe for " + itemId(targetItem));
        }

        CompanionData data = CompanionData.of(mob);
        CompanionInventory inv = data.getInventory();
        String targetDisplay = displayName(targetItem);

        // Plan over candidate recipes: 2x2-craftable first (no table
        // needed), then 3x3. The first that plans wins.
        List<String> missing = new ArrayList<>();
        RecipeHolder<CraftingRecipe> firstCandidate = null;
        // Built once and shared by every candidate. planChain only reads it through a copy, so
        // each candidate plans against the full bag.
        Map<Item, Integer> pool = countPool(inv);
        for (RecipeHolder<CraftingRecipe> candidate : candidates) {
            if (candidate.value().canCraftInDimensions(2, 2)) {   // pass 1: 2x2
                if (firstCandidate == null) firstCandidate = candidate;
                if (planChain(candidate, parsed.count, pool, server, missing)) {
                    // A 2x2 plan never walks to a table, even if one is near.
                    tablePos = null;  // 2x2 → no table move
                    return true;
                }
            }
        }
        for (RecipeHolder<CraftingRecipe> candidate : candidates) {
            if (candidate.value().canCraftInDimensions(2, 2)) continue;  // pass 2: 3x3
            if (firstCandidate == null) firstCandidate = candidate;
            if (planChain(candidate, parsed.count, pool, server, missing)) {
                tablePos = findNearbyCraftingTable();  // visible approach
                return true;
            }
        }

        // All recipes failed → materials missing (not "no recipe"). Auto-gather.
        if (firstCandidate != null && !data.isCommissionActive() && target instanceof ServerPlayer sp) {
            // Gather needs are measured one level deep, on the first 2x2 candidate if there is
            // one, else the first 3x3.
            Map<String, Integer> deficits = computeGatherNeeds(firstCandidate, parsed.count, pool, server);
            String primaryItem = pickPrimaryDeficit(deficits);
            if (primaryItem != null) {
                Item loc = ResourceLocator.resolveVirtualDrop(primaryItem, "gather");
                if (loc != null) {
                    int needed = deficits.get(primaryItem);
                    // startAutoGather always returns false, so this goal never starts. The
                    // expedition carries the craft forward instead.
                    return startAutoGather(sp, server, data, targetItem, parsed.count, primaryItem, needed);
                }
            }
        }

        return failEvent("craft_failed_materials",
                "You wanted to craft " + targetDisplay
                + " but you're short on materials: " + String.join(", ", missing) + ".",
                "missing materials for " + itemId(targetItem) + ": " + String.join(", ", missing));
    }

    @Override
    protected boolean canContinueAction() {
        return !done;
    }

    @Override
    public void start() {
        workTicks = 0;
        done = false;
        // With no table to walk to, the wind-up is skipped and the work sound plays at once.
        workStarted = tablePos == null;
        if (workStarted) {
            mob.playSound(SoundEvents.VILLAGER_WORK_TOOLSMITH, 1.0F, 1.0F);
        }
    }

    @Override
    public void tick() {
        if (done) return;

        if (!workStarted) {
            // Approach phase: check the table found in canStart is still
            // there; re-scan if it vanished.
            if (tablePos == null || !mob.level().getBlockState(tablePos).is(Blocks.CRAFTING_TABLE)) {
                // A table that vanished is re-scanned every tick. If none is found, the craft
                // happens in place.
                tablePos = findNearbyCraftingTable();
                if (tablePos == null) {  // gone → craft in place
                    workStarted = true;
                    mob.playSound(SoundEvents.VILLAGER_WORK_TOOLSMITH, 1.0F, 1.0F);
                    return;
                }
            }
            double distSqr = tablePos.distToCenterSqr(mob.getX(), mob.getY(), mob.getZ());
            // Work begins only within 3.5 blocks of the table centre.
            if (distSqr > TABLE_WORK_RANGE_SQR) {
                mob.getLookControl().setLookAt(tablePos.getX() + 0.5, tablePos.getY() + 0.5, tablePos.getZ() + 0.5);
                mob.getNavigation().moveTo(
                        tablePos.getX() + 0.5, tablePos.getY(), tablePos.getZ() + 0.5, MOVE_SPEED);
                return;  // still approaching; no work until in range
            }
            workStarted = true;
            mob.playSound(SoundEvents.VILLAGER_WORK_TOOLSMITH, 1.0F, 1.0F);
      }

        // Navigation stops so the companion stays put for the whole work phase.
        mob.getNavigation().stop();
        if (tablePos != null) {
            mob.getLookControl().setLookAt(tablePos.getX() + 0.5, tablePos.getY() + 0.5, tablePos.getZ() + 0.5);
        } else if (target != null) {
            mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        }

        // Swings land on ticks 0, 8, 16, 24 and 32, which is 5 swings over the 40-tick work.
        if (workTicks % SWING_INTERVAL_TICKS == 0) {
            mob.swing(InteractionHand.MAIN_HAND);
        }
        workTicks++;

        // The craft is applied once, after 40 ticks (2 s at 20 TPS). done then ends the goal
        // through canContinueAction.
        if (workTicks >= WORK_TICKS) {
            applyCraft();
            done = true;
        }
    }

    @Override
    protected void onStop() {
        // The plan is cleared so a later start cannot apply stale steps without a fresh
        // canStartAction.
        steps = null;
        perRound = null;
        tablePos = null;
    }

    // ── planning ──

    /**
     * Count every item in bag slots 5..40, summed per item.
     */
    private static Map<Item, Integer> countPool(CompanionInventory inv) {
        Map<Item, Integer> pool = new HashMap<>();
        // Only slots 5..40 count as the bag, 36 slots in all. extractOneMatching and insertOrDrop
        // use the same range.
        for (int slot = 5; slot < 41; slot++) {
            ItemStack stack = inv.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                pool.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        return pool;
    }

    /**
     * Simulate crafting `wantedCount` rounds of `candidate` against a scratch
     * pool to determine how MANY rounds actually fit and what they cost.
     * Sets {@link #steps} to the consolidated execution plan on success.
     * <p>
     * Returns false (with a missing-item reason in {@code missingOut}) if
     * not even one round is affordable — the candidate is skipped
     * and the next is tried.
     */
    private boolean planChain(RecipeHolder<CraftingRecipe> candidate, int wantedCount,
                              Map<Item, Integer> pool, MinecraftServer server,
                              List<String> missingOut) {
        ItemStack result = candidate.value().getResultItem(server.registryAccess());
        if (result.isEmpty()) return false;
        int perRoundCount = result.getCount();
        // Ceiling division gives the recipe rounds needed. Example: asking for 5 when the recipe
        // yields 4 per round gives (5 + 3) / 4 = 2 rounds, so 8 are made.
        int wantedRounds = Math.max(1, (wantedCount + perRoundCount - 1) / perRoundCount);

        // Try to satisfy as many of the wanted rounds as possible.
        Map<Item, Integer> sim = new HashMap<>(pool);
        List<PlannedStep> plan = new ArrayList<>();
        List<String> misses = new ArrayList<>();
        int achieved = 0;
        for (int round = 0; round < wantedRounds; round++) {
            // Each round runs on a copy of the pool, so a failed round leaves sim and plan exactly
            // as the last good round left them. Fewer rounds than asked can still succeed.
            Map<Item, Integer> trial = new HashMap<>(sim);
            List<PlannedStep> trialSteps = new ArrayList<>();
            boolean ok = true;
            for (Ingredient ingredient : candidate.value().getIngredients()) {
                if (!consumeOrCraft(ingredient, trial, trialSteps, 0, server, misses)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                sim = trial;
                plan.addAll(trialSteps);
                achieved++;
            } else {
                break;  // out of materials for this recipe
            }
        }
        if (achieved == 0) {
            // Only the first failing candidate's misses are kept, so the chat message names that
            // candidate's shortfall.
            if (missingOut.isEmpty()) missingOut.addAll(misses);
            return false;
        }
        // The target step runs last, after all producer steps.
        plan.add(new PlannedStep(candidate, achieved));
        this.steps = mergeAdjacent(plan);
        this.perRound = result;
        return true;
    }

    /**
     * Resolve one ingredient: consume a matching unit from the simulation
     * pool, or recursively craft one of its options (depth-capped, options
     * tried in order). Returns false on failure (misses recorded).
     */
    private boolean consumeOrCraft(Ingredient ingredient, Map<Item, Integer> pool,
                                   List<PlannedStep> stepsOut, int depth,
                                   MinecraftServer server, List<String> missOut) {
        ItemStack[] options = ingredient.getItems();
        // An ingredient with no options is an empty grid cell and needs nothing.
        if (options.length == 0) return true;  // empty ingredient, nothing to need
        // Direct hit: any bagged option covers the ingredient.
        for (ItemStack option : options) {
            Integer have = pool.get(option.getItem());
            if (have != null && have > 0) {
                // Counts may fall to 0 but the entry stays, so the have > 0 check is needed.
                pool.merge(option.getItem(), -1, Integer::sum);
                return true;
            }
        }
        // Recurse into a producer of one of the options.
        if (depth < MAX_CHAIN_DEPTH) {
            for (ItemStack option : options) {
                if (craftOne(option.getItem(), pool, stepsOut, depth + 1, server, missOut)) {
                    // craftOne added the whole recipe output to the pool. Only one unit is used
                    // here, and the rest stays available to later ingredients. Example: 4
                    // produced, 1 taken, 3 left.
                    pool.merge(option.getItem(), -1, Integer::sum);  // consume produced unit
                    return true;
                }
            }
        }
        missOut.add(BuiltInRegistries.ITEM.getKey(options[0].getItem()).getPath());
        return false;
    }

    /**
     * Produce one round of `item` via a 2x2 recipe, with its full
     * ingredient fold. Atomic: appends to `stepsOut` and updates `pool`
     * only on success.
     */
    private boolean craftOne(Item item, Map<Item, Integer> pool, List<PlannedStep> stepsOut,
                             int depth, MinecraftServer server, List<String> missOut) {
        for (RecipeHolder<CraftingRecipe> recipe : recipesFor(server, item)) {
            if (!recipe.value().canCraftInDimensions(2, 2)) continue;
            ItemStack out = recipe.value().getResultItem(server.registryAccess());
            if (out.isEmpty()) continue;
            Map<Item, Integer> trial = new HashMap<>(pool);
            List<PlannedStep> trialSteps = new ArrayList<>();
            boolean ok = true;
            for (Ingredient ingredient : recipe.value().getIngredients()) {
                if (!consumeOrCraft(ingredient, trial, trialSteps, depth, server, missOut)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                trial.merge(out.getItem(), out.getCount(), Integer::sum);
                // The pool is cleared and refilled in place rather than replaced, because the
                // caller still holds this map reference.
                pool.clear();
                pool.putAll(trial);                 // commit the whole subtree atomically
                stepsOut.addAll(trialSteps);
                // Each producer step is one round. mergeAdjacent folds runs of identical steps
                // afterwards.
                stepsOut.add(new PlannedStep(recipe, 1));
                return true;
            }
        }
        return false;
    }

    /** Consecutive steps on the same recipe merge into one step; non-adjacent
     *  steps stay separate. */
    private static List<PlannedStep> mergeAdjacent(List<PlannedStep> plan) {
        List<PlannedStep> merged = new ArrayList<>();
        for (PlannedStep step : plan) {
            int last = merged.size() - 1;
            // Recipes are compared by reference. This matches only because every holder comes from
            // the same cached index.
            if (last >= 0 && merged.get(last).recipe() == step.recipe()) {
                merged.set(last, new PlannedStep(step.recipe(), merged.get(last).rounds() + step.rounds()));
            } else {
                merged.add(step);
            }
        }
        return merged;
    }

    // ── apply: re-validated extraction, virtual crafting, player delivery ──

    private void applyCraft() {
        MinecraftServer server = mob.level().getServer();
        // A cleared or empty plan makes this a silent no-op.
        if (server == null || steps == null || steps.isEmpty() || perRound == null) return;

        CompanionInventory inv = CompanionData.of(mob).getInventory();
        int lastIndex = steps.size() - 1;
        int made = 0;

        for (int i = 0; i < steps.size(); i++) {
            PlannedStep step = steps.get(i);
            ItemStack out = step.recipe().value().getResultItem(server.registryAccess());
            for (int round = 0; round < step.rounds(); round++) {
                // Virtual crafting: extract every ingredient from the bag,
                // recorded as self_consumed.
                for (Ingredient ingredient : step.recipe().value().getIngredients()) {
                    // Skipped the same way planning skips empty cells, so the two stay in step.
                    if (ingredient.getItems().length == 0) continue;
                    // Extraction accepts any stack the ingredient tests true for. It may take a
                    // different option than the one the plan counted.
                    if (!extractOneMatching(inv, ingredient)) {
                        // Bag changed since planning — abort; units already
                        // taken this round are not returned.
                        CompanionData.of(mob).markInventoryDirty();
                        ZallaBex.LOGGER.warn("[Craft] bag changed mid-craft, aborting at {}", itemId(out.getItem()));
                        fireResult("craft_failed_materials",
                                "You wanted to craft " + perRound.getHoverName().getString()
                                + " but your materials ran short mid-work.");
                        return;
                    }
                }
                if (i == lastIndex) {
                    // Counted per round. Example: 3 rounds of a 4-output recipe delivers 12.
                    made += out.getCount();          // target: delivered, not stocked
                } else {
                    // Intermediate output: enters the bag, recorded self_acquired.
                    GiftHandler.recordSelfAcquired(inv, out, out.getCount());
                    // Copied so the recipe's own result stack is never handed to the inventory,
                    // which may change what it is given.
                    insertOrDrop(inv, out.copy());
                }
            }
        }
        CompanionData.of(mob).markInventoryDirty();
        mob.swing(InteractionHand.MAIN_HAND);

        deliverToPlayer(made);
        ZallaBex.LOGGER.info("[Craft] crafted {} x{} ({} steps in chain), delivered to player",
                itemId(perRound.getItem()), made, steps.size());
        var log = new Models.EventLog();
        log.kind = "craft_done";
        log.itemId = BuiltInRegistries.ITEM.getKey(perRound.getItem()).toString();
        log.count = made;
        Brain.postEventLog(mob.ownerId(), log);
    }

    /**
     * Ship the crafted output. With a target player it goes into their
     * inventory (overflow drops at their feet) with a chat line; without
     * one it goes into the companion bag, recorded self_acquired.
     */
    private void deliverToPlayer(int count) {
        String itemName = perRound.getHoverName().getString();
        String companionName = mob.getCachedCharacterName();
        if (target instanceof ServerPlayer sp) {
            boolean droppedAny = false;
            int remaining = count;
            while (remaining > 0) {
                // Split into stacks no larger than the item's max stack size. Example: 40 of a
                // 16-stack item becomes 16, 16 and 8.
                int size = Math.min(remaining, perRound.getMaxStackSize());
                remaining -= size;
                ItemStack stack = new ItemStack(perRound.getItem(), size);
                // add can take part of a stack and shrink it. Only the leftover is dropped.
                if (!sp.getInventory().add(stack) && !stack.isEmpty()) {
                    ItemEntity drop = new ItemEntity(mob.level(), sp.getX(), sp.getY() + 0.25, sp.getZ(), stack);
                    drop.setDeltaMovement(0, 0.1, 0);
                    // No pickup delay, so the player can collect the overflow at once.
                    drop.setNoPickUpDelay();
                    drop.addTag("koamc_companion_drop");
                    mob.level().addFreshEntity(drop);
                    droppedAny = true;
                }
            }
            sp.sendSystemMessage(Component.literal(companionName + " gave you " + itemName + " x" + count)
                    .withStyle(ChatFormatting.GRAY));
            if (droppedAny) {
                sp.sendSystemMessage(Component.literal("Your inventory is full — the rest dropped at your feet.")
                        .withStyle(ChatFormatting.GRAY));
            }
        } else {
            MinecraftServer server = mob.level().getServer();
            if (server != null) {
                var inv = CompanionData.of(mob).getInventory();
                GiftHandler.recordSelfAcquired(inv, perRound, count);
                insertOrDrop(inv, new ItemStack(perRound.getItem(), count));
            }
        }
    }

    // ── inventory helpers ──

    /**
     * Pull exactly one bag unit matching {@code ingredient}, recorded
     * self_consumed. Returns false if no slot matches.
     */
    private static boolean extractOneMatching(CompanionInventory inv, Ingredient ingredient) {
        for (int slot = 5; slot < 41; slot++) {
            ItemStack stack = inv.getStackInSlot(slot);
            if (!stack.isEmpty() && ingredient.test(stack)) {
                ItemStack taken = inv.extractItem(slot, 1, false);
                GiftHandler.recordSelfConsumed(inv, taken, taken.getCount());
                return true;
            }
        }
        return false;
    }

    /** Insert into main inventory; overflow drops at feet. */
    private void insertOrDrop(CompanionInventory inv, ItemStack stack) {
        ItemStack remainder = stack;
        for (int slot = 5; slot < 41 && !remainder.isEmpty(); slot++) {
            remainder = inv.insertItem(slot, remainder, false);
        }
        if (!remainder.isEmpty()) {
            ItemEntity drop = new ItemEntity(mob.level(), mob.getX(), mob.getY() + 0.25, mob.getZ(), remainder);
            drop.setDeltaMovement(0, 0.1, 0);
            drop.addTag("koamc_companion_drop");
            mob.level().addFreshEntity(drop);
        }
    }

    /** Nearest CraftingTable block within the scan box, or null. */
    private BlockPos findNearbyCraftingTable() {
        BlockPos origin = mob.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // The box is 17 x 7 x 17, which is 2023 positions. betweenClosed yields a reused mutable
        // position, hence immutable() below.
        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-TABLE_SCAN_RADIUS, -3, -TABLE_SCAN_RADIUS),
                origin.offset(TABLE_SCAN_RADIUS, 3, TABLE_SCAN_RADIUS))) {
            if (!mob.level().getBlockState(pos).is(Blocks.CRAFTING_TABLE)) continue;
            double d = pos.distToCenterSqr(mob.getX(), mob.getY(), mob.getZ());
            if (d < bestDist) {
                bestDist = d;
                best = pos.immutable();
            }
        }
        return best;
    }

    // ── param parsing / resolution ──

    /** "Item:N" (item ids may carry a namespace; a trailing run of
     * digits after the last colon is the count). N is clamped to
     * [1, MAX_OUTPUT_COUNT]. */
    record ParsedParam(String name, int count) {}

    static ParsedParam parseParam(String param) {
        if (param == null || param.isBlank()) return null;
        String name = param.trim();
        // Trailing punctuation such as "." or "!" is stripped. If the whole string was
        // punctuation, the trimmed original is kept.
        name = name.replaceAll("[^A-Za-z0-9_]+$", "");
        if (name.isEmpty()) {
            name = param.trim();
        }
        int count = 1;
        int lastColon = name.lastIndexOf(':');
        if (lastColon >= 0) {
            String tail = name.substring(lastColon + 1);
            // allMatch is true on an empty string, so the isEmpty check is what rejects a bare
            // trailing colon.
            if (tail.chars().allMatch(Character::isDigit) && !tail.isEmpty()) {
                try {
                    // A digit run too long for an int throws. The count then stays 1 and the name
                    // keeps its tail.
                    count = Integer.parseInt(tail);
                    name = name.substring(0, lastColon);    // item ids keep their own colon
                } catch (NumberFormatException ignored) { }
            }
        }
        if (name.isBlank()) return null;
        // Example: "torch:0" becomes 1 and "torch:500" becomes 64.
        count = Math.max(1, Math.min(MAX_OUTPUT_COUNT, count));
        return new ParsedParam(name, count);
    }

    /**
     * Resolve a user-typed identifier to an Item. Exact registry id wins
     * (with or without namespace); otherwise the shortest item path that
     * contains the query wins.
     */
    private static Item resolveItem(String name) {
        // A name without a namespace is tried under "minecraft:". tryParse returns null for
        // characters a ResourceLocation rejects, and that falls through to the substring search.
        ResourceLocation exact = name.contains(":")
                ? ResourceLocation.tryParse(name)
                : ResourceLocation.tryParse("minecraft:" + name);
        if (exact != null) {
            Optional<Item> hit = BuiltInRegistries.ITEM.getOptional(exact);
            if (hit.isPresent()) return hit.get();
        }
        Item best = null;
        int bestLen = Integer.MAX_VALUE;
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            String path = BuiltInRegistries.ITEM.getKey(item).getPath();
            // The strict less-than keeps the first registry entry when two paths tie in length.
            // The match is case-sensitive.
            if (path.contains(name) && path.length() < bestLen) {
                best = item;
                bestLen = path.length();
            }
        }
        return best;
    }

    // ── recipe indexing ──

    private static Map<Item, List<RecipeHolder<CraftingRecipe>>> recipeIndex;
    private static MinecraftServer indexedServer;

    /** Recursion budget for chain planning: craft trees fan out per
     * ingredient. */
    private static final int MAX_CHAIN_DEPTH = 2;
    /** Craft-intent lifetime across a gather detour (20 min at 20 TPS). */
    private static final long CRAFT_INTENT_DURATION_TICKS = 24000;
    /** 60 s timeout for the resumed CRAFT action. */
    private static final int CRAFT_RESUME_TIMEOUT_TICKS = 1200;

    /**
     * Every crafting recipe grouped by the item it makes, built once per
     * server and reused for all lookups. Special (dynamically crafted)
     * recipes and recipes with no fixed output are excluded.
     */
    private static List<RecipeHolder<CraftingRecipe>> recipesFor(MinecraftServer server, Item item) {
        // Built lazily and rebuilt only when a different server instance asks.
        if (recipeIndex == null || indexedServer != server) {
            Map<Item, List<RecipeHolder<CraftingRecipe>>> index = new HashMap<>();
            for (RecipeHolder<CraftingRecipe> holder :
                    server.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
                CraftingRecipe value = holder.value();
                if (value.isSpecial()) continue;
                ItemStack out = value.getResultItem(server.registryAccess());
                if (out.isEmpty()) continue;  // no fixed output
                index.computeIfAbsent(out.getItem(), k -> new ArrayList<>()).add(holder);
            }
            recipeIndex = index;
            indexedServer = server;
        }
        // The returned list is the cached one, so callers must not modify it.
        return recipeIndex.getOrDefault(item, List.of());
    }

    /** Report a craft result to the target player; silent when there is none. */
    private void fireResult(String triggerType, String userContent) {
        if (target instanceof ServerPlayer sp) {
            WorldEventListener.fireCraftResult(mob, sp, triggerType, userContent);
        }
    }

    private boolean fail(String reason) {
        ZallaBex.LOGGER.info("[Craft] not started: {}", reason);
        mob.setPendingAction(null);
        return false;
    }

    /** fail() + a result event to the target player (if any). */
    private boolean failEvent(String triggerType, String userContent, String reason) {
        fireResult(triggerType, userContent);
        return fail(reason);
    }

    private static String displayName(Item item) {
        return new net.minecraft.world.item.ItemStack(item).getHoverName().getString();
    }

    private static String itemId(Item item) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        return "minecraft".equals(key.getNamespace()) ? key.getPath() : key.toString();
    }

    public static boolean handleReturnFromGather(com.zallabex.companion.CompanionData data,
                                                  MinecraftServer server,
                                                  @Nullable com.zallabex.entity.WhispersEntity mob) {
        if (!data.hasCraftIntent()) return false;
        // Expiry is checked before the null-mob check, so a stale intent is cleared even while the
        // mob is absent.
        if (server.overworld().getGameTime() > data.getCraftIntentExpiresTick()) {
            data.clearCraftIntent();
            return false;
        }
        // Without a mob the intent is kept, so a later return can still resume it.
        if (mob == null) return false;

        // Cook chain — not craft. Delegate to CookGoal.
        if ("cook".equals(data.getCraftIntentVerb())) {
            return CookGoal.resumeAfterGather(data, server, mob);
        }

        // Craft chain.
        String itemPath = data.getCraftIntentItem();
        int count = data.getCraftIntentCount();

        // Fill the bag with the missing materials (one recipe level).
        cheatFillForCraft(itemPath, count, data, server);

        long now = server.overworld().getGameTime();
        mob.setPendingAction(PendingAction.of(ActionVerb.CRAFT,
                itemPath + ":" + count, now, CRAFT_RESUME_TIMEOUT_TICKS));
        data.clearCraftIntent();
        ZallaBex.LOGGER.info("[Craft] resuming after gather: {}:{}", itemPath, count);
        return true;
    }

    // ════════════════════════════════════════════════════════════
    // Auto-gather: when materials are missing, gather virtually → resume
    // ════════════════════════════════════════════════════════════

    /**
     * Fill the bag with MISSING materials so the resumed CRAFT can
     * execute: one recipe level deep (2x2 recipe preferred), all rounds
     * at once.
     */
    private static void cheatFillForCraft(String itemPath, int count, CompanionData data, MinecraftServer server) {
        Item targetItem = resolveItem(itemPath);
        if (targetItem == null || targetItem == Items.AIR) return;
        List<RecipeHolder<CraftingRecipe>> recipes = recipesFor(server, targetItem);
        if (recipes.isEmpty()) return;
        RecipeHolder<CraftingRecipe> recipe = null;
        for (RecipeHolder<CraftingRecipe> r : recipes) {
            // This picks the same recipe computeGatherNeeds measured: first 2x2, otherwise the
            // first recipe.
            if (r.value().canCraftInDimensions(2, 2)) { recipe = r; break; }
        }
        if (recipe == null) recipe = recipes.get(0);

        ItemStack result = recipe.value().getResultItem(server.registryAccess());
        if (result.isEmpty()) return;
        int perRound = result.getCount();
        int rounds = Math.max(1, (count + perRound - 1) / perRound);

        var inv = data.getInventory();
        Map<Item, Integer> pool = countPool(inv);

        // Each ingredient needs `rounds` units of its first option; add
        // only the shortfall.
        Map<Item, Integer> needed = new HashMap<>();
        for (Ingredient ingredient : recipe.value().getIngredients()) {
            ItemStack[] options = ingredient.getItems();
            if (options.length == 0) continue;
            // Each ingredient needs one unit of its first option per round, and repeated
            // ingredients add up. Example: four identical cells over 2 rounds need 8.
            needed.merge(options[0].getItem(), rounds, Integer::sum);
        }
        for (Map.Entry<Item, Integer> entry : needed.entrySet()) {
            int shortfall = entry.getValue() - pool.getOrDefault(entry.getKey(), 0);
            if (shortfall <= 0) continue;
            ItemStack stack = new ItemStack(entry.getKey(), shortfall);
            // Whatever does not fit in slots 5..40 is not dropped, unlike insertOrDrop.
            for (int slot = 5; slot < 41 && !stack.isEmpty(); slot++) stack = inv.insertItem(slot, stack, false);
            ZallaBex.LOGGER.info("[Craft] cheat-fill {} x{}", itemId(entry.getKey()), shortfall);
        }
        data.markInventoryDirty();
    }

    private static Map<String, Integer> computeGatherNeeds(RecipeHolder<CraftingRecipe> recipe,
                                                      int wantedCount, Map<Item, Integer> pool, MinecraftServer server) {
        ItemStack result = recipe.value().getResultItem(server.registryAccess());
        if (result.isEmpty()) return Map.of();
        int perRound = result.getCount();
        int rounds = Math.max(1, (wantedCount + perRound - 1) / perRound);
        Map<Item, Integer> needed = new HashMap<>();
        for (Ingredient ingredient : recipe.value().getIngredients()) {
            ItemStack[] options = ingredient.getItems();
            if (options.length == 0) continue;
            needed.merge(options[0].getItem(), rounds, Integer::sum);
        }
        Map<String, Integer> deficit = new LinkedHashMap<>();
        for (var e : needed.entrySet()) {
            int shortfall = e.getValue() - pool.getOrDefault(e.getKey(), 0);
            if (shortfall > 0) deficit.put(itemId(e.getKey()), shortfall);
        }
        return deficit;
    }

    @Nullable
    private static String pickPrimaryDeficit(Map<String, Integer> deficit) {
        String best = null;
        // Starting at 0 means an empty deficit map yields null. Ties keep the entry met first.
        int bestCount = 0;
        for (var e : deficit.entrySet()) {
            if (e.getValue() > bestCount) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }

    private boolean startAutoGather(ServerPlayer sp, MinecraftServer server, CompanionData data,
                                    Item targetItem, int targetCount,
                                    String gatherItem, int gatherCount) {
        long gameTime = server.overworld().getGameTime();
        // The intent lives 24000 ticks from now. handleReturnFromGather drops it after that.
        data.setCraftIntent(itemId(targetItem), targetCount, gameTime + CRAFT_INTENT_DURATION_TICKS);
        String companionName = mob.getCachedCharacterName();
        Item gatherResolved = resolveItem(gatherItem);
        String gatherDisplay = gatherResolved != null ? displayName(gatherResolved) : gatherItem;
        sp.sendSystemMessage(Component.literal(companionName + " needs " + gatherDisplay
                        + " to craft " + displayName(targetItem) + " — heading out to gather.")
                .withStyle(ChatFormatting.GRAY));
        data.startCommission("gather", gatherItem, gatherCount, mob.blockPosition(),
                mob.level().dimension().location(), gameTime);
        // Following and the pending action are cleared before departure, so the companion neither
        // trails the player nor retries the craft while away.
        mob.setFollowEnabled(false);
        mob.setPendingAction(null);
        int[] range = ResourceLocator.getVirtualWaitTicks(gatherItem, "gather");
        // nextInt needs a positive bound, so a range with equal ends still gives a bound of 1 and
        // a wait of exactly range[0].
        int waitRange = Math.max(1, range[1] - range[0]);
        long wait = range[0] + mob.getRandom().nextInt(waitRange);
        VirtualExpedition.depart(mob, data, server, gameTime + wait);
        ZallaBex.LOGGER.info("[Craft] auto-gather: {} x{} for {} x{} (wait {}t)",
                gatherItem, gatherCount, itemId(targetItem), targetCount, wait);
        return false;
    }
}
