package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.companion.CompanionData;
import com.zallabex.compat.CookeryCompat;
import com.zallabex.compat.TavernCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.gifting.GiftHandler;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.net.Models;
import com.zallabex.perception.WorldEventListener;
import com.zallabex.presence.VirtualExpedition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Cooks a requested dish at a nearby station of a loaded kitchen mod. When the
 * bag lacks an ingredient she first cooks it at another station if she can,
 * and otherwise goes out to gather what is missing and cooks on her return.
 */
public class CookGoal extends AbstractActionGoal {

    /**
     * The scan covers a 25 by 9 by 25 box around her block, 5,625 positions each time.
     */
    private static final int SCAN_RADIUS = 12;
    private static final int SCAN_HEIGHT = 4;
    /** 3.5 blocks, squared: inside this she closes in a little longer before she starts. */
    private static final double WORK_RANGE_SQR = 12.25;
    /**
     * 5.0 squared is about 2.2 blocks.
     */
    static final double CLOSE_RANGE_SQR = 5.0;
    private static final int CLOSE_IN_TICKS = 30;
    private static final int REPATH_TICKS = 10;
    private static final double MOVE_SPEED = 1.1;
    private static final double MAX_PLAYER_DISTANCE = 32.0;

    /** Ticks she may spend walking to a station before giving up. */
    private static final int WALK_BUDGET_TICKS = 600;
    /** How many levels of ingredients she may cook first for one dish. */
    private static final int MAX_PREP_DEPTH = 2;
    /** Longest plan of station jobs she will take on. */
    private static final int MAX_JOBS = 6;
    /** Only drops this young are collected as a station's output. */
    private static final int FRESH_DROP_TICKS = 2;

    /** How long the cook intent stays valid while she is out gathering. */
    private static final long INTENT_DURATION_TICKS = 24_000L;
    /** Timeout of the cook action queued again after a gather. */
    private static final int RESUME_TIMEOUT_TICKS = 7_200;
    /** After a gather, no further gather trip for this owner for this long. */
    private static final long NO_REGATHER_TICKS = 400L;
    /**
     * Gather blocks are keyed by owner and stored as overworld game time. They live until
     * resetSession clears them.
     */
    private static final Map<UUID, Long> REGATHER_BLOCKED_UNTIL = new HashMap<>();

    /** Clears the per-session state. */
    public static void resetSession() {
        REGATHER_BLOCKED_UNTIL.clear();
        DropCatch.closeAll();
    }

    /** What a scan saw of one station type. */
    private static final class Found {
        /** The nearest free one, or null. */
        @Nullable BlockPos pos;
        /**
         * Starting at MAX_VALUE lets the first free station found always take the slot.
         */
        double dist = Double.MAX_VALUE;
        /** A station of this type was in use. */
        boolean sawBusy;
        /** A station of this type had no heat. */
        boolean sawCold;

        boolean sawAny() {
            return pos != null || sawBusy || sawCold;
        }
    }

    /**
     * One step of a plan: cook {@code dish} at {@code pos}. With {@code keep}
     * the result goes to her bag for a later step instead of to the player.
     */
    private record Job(CookeryCompat.Dish dish, BlockPos pos, boolean keep) {
    }

    private CookeryCompat.@Nullable Dish dish;
    private @Nullable List<Job> jobs;
    /** The job in progress. */
    private int jobIndex;
    private @Nullable CookRoutine routine;

    private boolean arrived;
    private int walkTicks;
    private int nearTicks;
    private boolean done;
    private boolean served;
    /** Whether start() took over her hands and onStop has not restored them yet. */
    private boolean handsTaken;

    /** What she held before cooking, restored on stop. */
    private ItemStack savedMainhand = ItemStack.EMPTY;
    private ItemStack savedOffhand = ItemStack.EMPTY;

    public CookGoal(WhispersEntity mob) {
        // Holding MOVE and LOOK keeps other goals that need those controls from running while she
        // cooks.
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.COOK;
    }

    @Override
    protected double maxPlayerDistance() {
        return MAX_PLAYER_DISTANCE;
    }

    @Override
    protected boolean canStartAction() {
        PendingAction action = mob.getPendingAction();
        MinecraftServer server = mob.level().getServer();
        if (action == null || server == null) {
            return false;
        }
        if (!CookeryCompat.isAvailable()) {
            return fail("no kitchen mod is available");
        }
        CraftItemGoal.ParsedParam parsed = CraftItemGoal.parseParam(action.param());
        if (parsed == null) {
            return fail("missing param");
        }

        List<CookeryCompat.Dish> candidates = candidatesFor(server, parsed.name(), parsed.count());
        if (candidates.isEmpty()) {
            // No recipe here makes a dish by that name.
            tell("unknown_dish", parsed.name());
            fire("cook_failed", "You wanted to cook \"" + parsed.name()
                    + "\", but nothing in the kitchen here makes a dish by that name.");
            return fail("no recipe makes '" + parsed.name() + "'");
        }
        // The display item is taken before atHand, which can swap or drop tub recipes.
        ItemStack wanted = candidates.get(0).result();

        Map<CookeryCompat.Station, Found> kitchen = scanStations(mob);
        candidates = atHand(candidates, kitchen, mob.level());
        List<ItemStack> bag = bagStacks(CompanionData.of(mob).getInventory());

        // A plan from what is in the bag, with prep jobs where needed.
        List<Job> plan = planFor(server, candidates, kitchen, bag);
        if (plan != null) {
            this.jobs = plan;
            // The last job is always the requested dish, because planWithPrep appends a dish's own
            // job after its prep jobs.
            this.dish = plan.get(plan.size() - 1).dish();
            return true;
        }

        // No plan: if a station is free, gather what the bag lacks.
        CookeryCompat.Dish reachable = firstReachable(candidates, kitchen);
        if (reachable == null) {
            // No free station: report the first station type seen at all, and
            // why it could not be used.
            CookeryCompat.Station station = candidates.get(0).station();
            // The report falls back to the first candidate's station, and then gets no_station,
            // when no type of any candidate was seen at all.
            for (CookeryCompat.Dish c : candidates) {
                if (kitchen.get(c.station()).sawAny()) {
                    station = c.station();
                    break;
                }
            }
            Found found = kitchen.get(station);
            // A busy station is reported ahead of a cold one.
            tell(found.sawBusy ? "station_busy" : found.sawCold ? "no_heat" : "no_station",
                    CookeryCompat.displayName(station));
            String why = found.sawBusy ? "the " + station.key + " already has something in it, so you left it alone"
                    : found.sawCold ? "there is no fire under the " + station.key + " and nothing there you can light"
                    : "there is no " + station.key + " within reach";
            fire("cook_failed", "You wanted to cook " + name(wanted) + ", but " + why + ".");
            return fail(why);
        }
        Map<Item, Integer> shortBy = missingFor(reachable, bag);
        // On a gather trip, goGather has already cleared the pending action, so this returns
        // without fail().
        if (goGather(server, reachable, parsed.count(), shortBy)) {
            return false; // she went out to gather
        }
        // No gather trip: say what is missing.
        Component shortList = listOf(shortBy);
        tell("missing", wanted.getHoverName(), shortList);
        fire("cook_failed", "You wanted to cook " + name(wanted)
                + ", but your bag is short of: " + shortList.getString() + ".");
        return fail("missing ingredients for " + reachable.id());
    }

    @Override
    protected boolean canContinueAction() {
        return !done;
    }

    @Override
    public void start() {
        done = false;
        served = false;
        jobIndex = 0;

        // The hands are copied before they are emptied, so onStop can put back exactly what she
        // held.
        savedMainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        savedOffhand = mob.getItemBySlot(EquipmentSlot.OFFHAND).copy();
        // Hands are emptied for the whole cook and restored in onStop.
        mob.setHandsStowed(true);
        mob.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        hold(ItemStack.EMPTY);
        // The flag is set only after the hands are cleared; onStop restores them only when it is
        // set.
        handsTaken = true;
        beginJob();
    }

    /** Sets up the routine for the current job and resets the walking state. */
    private void beginJob() {
        Job job = jobs.get(jobIndex);
        DropCatch.close(mob);
        // The switch lists every station with no default, so a new station type will not compile
        // until it gets a routine here.
        routine = switch (job.dish().station()) {
            case TRAY -> new TrayRoutine(this, mob, job.dish(), job.pos());
            case WOK -> new WokRoutine(this, mob, job.dish(), job.pos());
            case STOCKPOT -> new StockpotRoutine(this, mob, job.dish(), job.pos());
            case SPIT -> new SpitRoutine(this, mob, job.dish(), job.pos());
            case STEAMER -> new SteamerRoutine(this, mob, job.dish(), job.pos());
            case BOARD -> new BoardRoutine(this, mob, job.dish(), job.pos());
            case MILLSTONE -> new MillstoneRoutine(this, mob, job.dish(), job.pos());
            case TEAPOT -> new TeapotRoutine(this, mob, job.dish(), job.pos());
            case COOKING_POT -> new CookingPotRoutine(this, mob, job.dish(), job.pos());
            case CUTTING_BOARD -> new CuttingBoardRoutine(this, mob, job.dish(), job.pos());
            case STOVE -> new StoveRoutine(this, mob, job.dish(), job.pos());
            case SKILLET -> new SkilletRoutine(this, mob, job.dish(), job.pos());
            case HAND_SKILLET -> new HandSkilletRoutine(this, mob, job.dish(), job.pos());
            case TUB -> new TubRoutine(this, mob, job.dish(), job.pos());
            case BARREL -> new BarrelRoutine(this, mob, job.dish(), job.pos());
            case SHAKER -> new ShakerRoutine(this, mob, job.dish(), job.pos());
        };
        // Each job starts with an empty main hand.
        hold(ItemStack.EMPTY);

        arrived = false;
        walkTicks = 0;
        nearTicks = 0;
        ZallaBex.LOGGER.info("[Cook] {} at the {} at {} (job {} of {} for {})",
                job.dish().id(), job.dish().station().key, job.pos(),
                jobIndex + 1, jobs.size(), dish.id());
    }

    @Override
    public void tick() {
        if (done) {
            return;
        }
        CookRoutine routine = this.routine;
        Job job = jobs.get(jobIndex);
        CookeryCompat.Station at = job.dish().station();
        BlockPos pos = job.pos();
        Level level = mob.level();
        BlockEntity station = level.getBlockEntity(pos);
        // A routine that reports holdsStation skips the check, so losing the block ends the cook
        // only for the other routines.
        if (!routine.holdsStation() && !CookeryCompat.isStation(at, level, pos)) {
            // The station is no longer there.
            stopCooking("the " + at.key + " was taken away");
            return;
        }
        mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);

        // Arrival happens either within routine.closeRangeSqr(), or after more than CLOSE_IN_TICKS
        // ticks within WORK_RANGE_SQR. Example: standing at squared distance 10 (about 3.2
        // blocks), she counts as arrived on the 31st such tick. nearTicks adds up every tick in
        // reach and is not reset when she steps back out.
        if (!arrived) {
            double dist = pos.distToCenterSqr(mob.getX(), mob.getY(), mob.getZ());
            if (dist > routine.closeRangeSqr()) {
                boolean inReach = dist <= WORK_RANGE_SQR;
                if (inReach) {
                    nearTicks++;
                }
                if (!inReach || nearTicks <= CLOSE_IN_TICKS) {
                    // walkTicks counts every approach tick, including the ones spent closing in.
                    // 600 ticks is 30 seconds at 20 ticks per second.
                    if (++walkTicks > WALK_BUDGET_TICKS) {
                        stopCooking("you could not get to the " + at.key);
                        return;
                    }
                    // walkTicks starts at 1 on the first tick, so she paths at once, then every 10
                    // ticks (1, 11, 21...) or whenever navigation has gone idle.
                    if (walkTicks % REPATH_TICKS == 1 || mob.getNavigation().isDone()) {
                        mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, MOVE_SPEED);
                    }
                    return;
                }
            }
            // Once arrived, she stays arrived for the rest of this job even if she is pushed away;
            // beginJob resets it for the next job.
            arrived = true;
        }
        // Navigation is stopped on every tick after arrival, so a leftover path cannot move her
        // off the station.
        mob.getNavigation().stop();

        // The routine's wait is counted down here, and step is not called again until it reaches
        // zero.
        if (routine.wait > 0) {
            routine.wait--;
            return;
        }
        routine.step(station, level);
        if (!routine.isDone()) {
            return;
        }
        DropCatch.close(mob);

        String failure = routine.failure();
        if (failure != null) {
            // A failure for lack of fire sends no_heat and calls giveUp directly, so the generic
            // failed message from stopCooking is not sent as well.
            if (routine.failedForNoFire()) {
                tell("no_heat", CookeryCompat.displayName(at));
                fire("cook_failed", "You started cooking " + name(dish.result())
                        + " and had to stop: " + failure + ".");
                giveUp(failure);
            } else {
                stopCooking(failure);
            }
            return;
        }
        if (job.keep()) {
            // An empty prep result stops the whole plan, since the next job was planned on having
            // it in the bag.
            if (routine.served.isEmpty()) {
                // A prep job that produced nothing cannot feed the next one.
                stopCooking("nothing came out of the " + at.key);
                return;
            }
            // Prep results go to her bag for the next job.
            for (ItemStack piece : routine.served) {
                returnToBag(piece);
            }
            jobIndex++;
            beginJob();
            return;
        }
        if (routine.left() != null) {
            leave(routine);
        } else {
            serve(routine.served, routine);
        }
        // served is set even when serve found nothing, so onStop will not abandon the station
        // afterwards.
        served = true;
        done = true;
    }

    /** The routine left the food in the station: tell the player and report it. */
    private void leave(CookRoutine from) {
        CookeryCompat.Station at = from.dish.station();
        tell(from.leftLine(), dish.result().getHoverName(), CookeryCompat.displayName(at));
        fire("cook_left", from.left());
        ZallaBex.LOGGER.info("[Cook] left {} in the {} (planned {})",
                itemId(dish.result()), at.key, dish.id());
    }

    private void serve(List<ItemStack> stacks, CookRoutine from) {
        CookeryCompat.Station at = from.dish.station();
        // No cook_done event is fired in this case.
        if (stacks.isEmpty()) {
            // The station said done but nothing reached her hand; only logged.
            ZallaBex.LOGGER.warn("[Cook] the {} said done, but nothing reached her hand ({})",
                    at.key, dish.id());
            return;
        }
        ItemStack first = stacks.get(0);
        // Only stacks of the same item as the first are counted. Example: stacks of 2 bread, 1
        // bread and 1 soup show as bread x3, yet all three stacks are handed over.
        int count = 0;
        for (ItemStack stack : stacks) {
            if (ItemStack.isSameItem(stack, first)) {
                count += stack.getCount();
            }
        }
        MutableComponent shown = Component.empty().append(first.getHoverName());
        if (count > 1) {
            shown.append(" x" + count);
        }

        // Every stack goes to the player, including ones that are not the first item.
        if (target instanceof ServerPlayer sp) {
            for (ItemStack stack : stacks) {
                giveToPlayer(mob, sp, stack);
            }
            sp.sendSystemMessage(Component.translatable("zallabex.action.gave_item",
                    mob.getCachedCharacterName(), shown).withStyle(ChatFormatting.GRAY));

            String fact = from.doneFact(first);
            if (fact == null) {
                // Default fact; it says so when the output is not the planned dish.
                fact = ItemStack.isSameItem(first, dish.result())
                        ? "You cooked " + shown.getString() + " at the " + at.key
                        + " and gave it to her. It is in her inventory now."
                        : "You set out to cook " + name(dish.result()) + ", and what came out of the " + at.key
                        + " was " + shown.getString() + ". You gave it to her all the same; it is in her inventory now.";
            }
            fire("cook_done", fact);
        } else {
            // No player to give it to: it stays in her bag.
            for (ItemStack stack : stacks) {
                returnToBag(stack);
            }
        }
        ZallaBex.LOGGER.info("[Cook] served {} x{} (planned {})",
                itemId(first), count, dish.id());
    }

    @Override
    protected void onStop() {
        DropCatch.close(mob);
        if (handsTaken) {
            if (routine != null && !served) {
                // Stopped before serving: clean up the station and keep any output.
                Job job = jobs.get(Math.min(jobIndex, jobs.size() - 1));
                CookeryCompat.Station at = job.dish().station();
                // This is read before abandon runs, and only when the goal did not end by itself.
                boolean left = !done && routine.foodLeftBehind();
                BlockEntity station = mob.level().getBlockEntity(job.pos());
                // abandon gets a null block entity when the position no longer holds that station
                // type.
                routine.abandon(CookeryCompat.isStation(at, mob.level(), job.pos()) ? station : null, mob.level());
                // Whatever the routine already collected goes back to her bag, so an interrupted
                // cook keeps its output.
                for (ItemStack piece : routine.served) {
                    returnToBag(piece);
                }
                routine.served.clear();
                if (left) {
                    tell("interrupted", job.dish().result().getHoverName(), CookeryCompat.displayName(at));
                    ZallaBex.LOGGER.info("[Cook] left the {} with {} on it", at.key, job.dish().id());
                }
            }
            mob.setItemSlot(EquipmentSlot.MAINHAND, savedMainhand);
            mob.setItemSlot(EquipmentSlot.OFFHAND, savedOffhand);
            mob.setHandsStowed(false);
            handsTaken = false;
        }
        // These are cleared whether or not the hands were taken, so a later start never sees state
        // from this run.
        routine = null;
        savedMainhand = ItemStack.EMPTY;
        savedOffhand = ItemStack.EMPTY;
        dish = null;
        jobs = null;
    }

    // =========================================================================
    // Gathering missing ingredients
    // =========================================================================

    /**
     * Sends her out to gather the ingredient she is shortest of, remembering
     * the dish to cook on her return. True if she left.
     */
    private boolean goGather(MinecraftServer server, CookeryCompat.Dish wanted, int portions,
                             Map<Item, Integer> shortBy) {
        // Only a player's request can send her gathering.
        if (!(target instanceof ServerPlayer)) {
            return false; // only when a player asked
        }
        CompanionData data = CompanionData.of(mob);
        long now = server.overworld().getGameTime();
        UUID owner = mob.ownerId();
        // Nothing is gathered while a commission is already running, or when she has no owner.
        if (!data.isCommissionActive() && owner != null) {
            // An owner with no entry is never blocked. The check is strict, so the block still
            // holds on the tick it ends.
            long nogather = REGATHER_BLOCKED_UNTIL.getOrDefault(owner, Long.MIN_VALUE);
            if (now > nogather) {
                // Gather the ingredient that is most short.
                Item primary = null;
                int most = 0;
                // Ties go to the first ingredient in recipe order, because the map keeps insertion
                // order and the comparison is strict.
                for (Map.Entry<Item, Integer> e : shortBy.entrySet()) {
                    if (e.getValue() > most) {
                        primary = e.getKey();
                        most = e.getValue();
                    }
                }
                // An empty shortfall map means there is nothing to fetch, so no trip.
                if (primary == null) {return false;}
                String gatherId = gatherId(primary);
                if (ResourceLocator.resolveVirtualDrop(gatherId, "gather") == null) {
                    return false; // nothing to gather it from
                }
                // 24,000 ticks is one in-game day. The dish is stored by dishId so that
                // candidatesFor can resolve it again on return.
                data.setCraftIntent("cook", dishId(wanted.result().getItem()), portions, now + INTENT_DURATION_TICKS);
                tell("gathering", wanted.result().getHoverName(), new ItemStack(primary).getHoverName());
                // The commission fetches only the primary item; every other shortfall is filled
                // when resumeAfterGather runs.
                data.startCommission("gather", gatherId, most, mob.blockPosition(),
                        mob.level().dimension().location(), now);
                // She stops following, and the cook request is dropped until resumeAfterGather
                // queues it again.
                mob.setFollowEnabled(false);
                mob.setPendingAction(null);
                int[] range = ResourceLocator.getVirtualWaitTicks(gatherId, "gather");
                // The wait is range[0] plus a random 0 to span-1. Example: {600, 1200} gives 600
                // to 1199. A span of 0 or less gives exactly range[0].
                long wait = range[0] + mob.getRandom().nextInt(Math.max(1, range[1] - range[0]));
                VirtualExpedition.depart(mob, data, server, now + wait);
                ZallaBex.LOGGER.info("[Cook] out for {} x{} to cook {} (back in {}t)",
                        gatherId, most, wanted.id(), wait);
                return true;
            }
        }
        return false;
    }

    /**
     * Back from a gather: puts the missing ingredients in her bag and queues
     * the cook again. False if no recipe makes the dish any more.
     */
    public static boolean resumeAfterGather(CompanionData data, MinecraftServer server, WhispersEntity mob) {
        String dishName = data.getCraftIntentItem();
        int portions = data.getCraftIntentCount();
        // The intent is cleared before the checks, so it is gone even when no recipe is found.
        data.clearCraftIntent();

        List<CookeryCompat.Dish> candidates = dishName == null
                ? List.of() : candidatesFor(server, dishName, portions);
        if (candidates.isEmpty()) {
            ZallaBex.LOGGER.warn("[Cook] back from the gather, but no recipe makes '{}' any more", dishName);
            return false;
        }
        Map<CookeryCompat.Station, Found> kitchen = scanStations(mob);
        candidates = atHand(candidates, kitchen, mob.level());
        CookeryCompat.Dish wanted = firstReachable(candidates, kitchen);
        // With no free station, the first candidate still decides what goes into her bag.
        if (wanted == null) {
            wanted = candidates.get(0);
        }
        // Whatever the chosen recipe still lacks goes into her bag.
        Map<Item, Integer> shortBy = missingFor(wanted, bagStacks(data.getInventory()));
        for (Map.Entry<Item, Integer> e : shortBy.entrySet()) {
            ItemStack got = putInBag(data, TavernCompat.agedToMix(new ItemStack(e.getKey(), e.getValue())));
            // A remainder that does not fit is only logged here; it is not dropped in the world.
            if (!got.isEmpty()) {
                ZallaBex.LOGGER.warn("[Cook] her bag is full, {} x{} did not fit", itemId(got), got.getCount());
            }
        }
        // No new gather trip for a while.
        long now = server.overworld().getGameTime();
        UUID owner = mob.ownerId();
        if (owner != null) {
            // 400 ticks is 20 seconds at 20 ticks per second. This stops canStartAction from
            // sending her out again right after a gather.
            REGATHER_BLOCKED_UNTIL.put(owner, now + NO_REGATHER_TICKS);
        }
        // The param takes the form name:portions; sampleKitchen strips the trailing count.
        mob.setPendingAction(PendingAction.of(ActionVerb.COOK, dishName + ":" + portions,
                now, RESUME_TIMEOUT_TICKS));
        ZallaBex.LOGGER.info("[Cook] back with the ingredients, cooking {}", dishName);
        return true;
    }

    /** The id a gather goes by: the bare path for vanilla items, the full id otherwise. */
    private static String gatherId(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return "minecraft".equals(id.getNamespace()) ? id.getPath() : id.toString();
    }

    // =========================================================================
    // Kitchen summary for the prompt
    // =========================================================================

    /**
     * The stations in reach, the dishes she can cook from her bag right now,
     * and the other dishes per station. Null when no kitchen mod is loaded or
     * no station is near.
     */
    public static Models.@Nullable Kitchen sampleKitchen(WhispersEntity mob) {
        MinecraftServer server = mob.level().getServer();
        if (server == null || !CookeryCompat.isAvailable()) {
            return null;
        }
        Map<CookeryCompat.Station, Found> kitchen = scanStations(mob);
        Set<CookeryCompat.Station> inReach = EnumSet.noneOf(CookeryCompat.Station.class);
        for (Map.Entry<CookeryCompat.Station, Found> e : kitchen.entrySet()) {
            // A barrel counts only when a free one is in reach.
            if (e.getKey() == CookeryCompat.Station.BARREL && e.getValue().pos == null) {
                continue;
            }
            if (e.getValue().sawAny()) {
                inReach.add(e.getKey());
            }
        }
        if (inReach.isEmpty()) {
            return null;
        }
        List<ItemStack> bag = bagStacks(CompanionData.of(mob).getInventory());
        // Per station and result item: whether some recipe can be planned now.
        Map<CookeryCompat.Station, Map<Item, Boolean>> covered = new EnumMap<>(CookeryCompat.Station.class);
        for (CookeryCompat.Dish candidate : CookeryCompat.dishes(server)) {
            if (!inReach.contains(candidate.station())) {
                continue;
            }
            Map<Item, Boolean> byItem = covered.computeIfAbsent(candidate.station(), s -> new LinkedHashMap<>());
            Item item = candidate.result().getItem();
            if (Boolean.TRUE.equals(byItem.get(item))) {
                continue; // already covered by another recipe
            }
            CookeryCompat.Dish fit = atHand(candidate, kitchen, mob.level());
            // With an empty bag, only dishes with no ingredients count as ready, even if a prep
            // chain could make the others. A later recipe can still turn a false entry true; a
            // true entry is never revisited.
            byItem.put(item, fit != null
                    && (!bag.isEmpty() || fit.ingredients().isEmpty())
                    && planFor(server, List.of(fit), kitchen, bag) != null);
        }

        Models.Kitchen out = new Models.Kitchen();
        out.stations = new ArrayList<>();
        out.menu = new LinkedHashMap<>();
        Set<String> ready = new LinkedHashSet<>();
        // inReach is an EnumSet, so stations come out in enum order.
        for (CookeryCompat.Station station : inReach) {
            out.stations.add(station.key);
            for (Map.Entry<Item, Boolean> e : covered.getOrDefault(station, Map.of()).entrySet()) {
                if (e.getValue()) {
                    ready.add(dishId(e.getKey()));
                }
            }
        }
        // Dishes not ready yet, per station; a roasting dish is listed only once.
        Set<String> roasted = new LinkedHashSet<>();
        for (CookeryCompat.Station station : inReach) {
            List<String> rest = new ArrayList<>();
            for (Item item : covered.getOrDefault(station, Map.of()).keySet()) {
                String id = dishId(item);
                // Ready dishes never appear in the menu. A dish from a roasting station is listed
                // only under the first roasting station in enum order.
                if (ready.contains(id) || (station.roasts() && !roasted.add(id))) {
                    continue;
                }
                rest.add(id);
            }
            Collections.sort(rest);
            out.menu.put(station.key, rest);
        }
        out.ready = new ArrayList<>(ready);
        Collections.sort(out.ready);
        PendingAction action = mob.getPendingAction();
        if (action != null && action.verb() == ActionVerb.COOK && action.param() != null) {
            // Example: mushroom_stew:3 becomes mushroom_stew.
            out.cooking = action.param().replaceFirst(":\\d+$", "");
        }
        return out;
    }

    /** The bare path for vanilla and the known kitchen mods, the full id otherwise. */
    private static String dishId(Item item) {
        // The result has no colon for these namespaces, so resolveDish matches it by path and it
        // resolves back through candidatesFor.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        String ns = id.getNamespace();
        return "minecraft".equals(ns) || "kaleidoscope_cookery".equals(ns)
                || "farmersdelight".equals(ns) || "kaleidoscope_tavern".equals(ns)
                ? id.getPath() : id.toString();
    }

    // =========================================================================
    // Planning
    // =========================================================================

    /** Recipes for the named dish, scaled to the portions, best first. */
    private static List<CookeryCompat.Dish> candidatesFor(MinecraftServer server, String name, int portions) {
        List<CookeryCompat.Dish> all = CookeryCompat.dishes(server);
        // Example: " mushroom stew " becomes mushroom_stew.
        Set<Item> items = resolveDish(all, name.trim().replace(' ', '_'));
        if (items.isEmpty()) {
            return List.of();
        }

        List<CookeryCompat.Dish> hits = new ArrayList<>();
        for (CookeryCompat.Dish candidate : all) {
            if (items.contains(candidate.result().getItem())) {
                hits.add(CookeryCompat.pieces(candidate, portions));
            }
        }
        // By flex, then closeness to the wanted count, then spit first and tray last.
        hits.sort(Comparator.comparing(CookeryCompat.Dish::flex)
                .thenComparingInt((CookeryCompat.Dish d) -> Math.abs(d.result().getCount() - portions))
                .thenComparingInt(d -> d.station() == CookeryCompat.Station.SPIT ? 0
                        : d.station() == CookeryCompat.Station.TRAY ? 2 : 1));
        return hits;
    }

    /**
     * Jobs for the first candidate that can be made at a free station: straight
     * from the bag if any can, otherwise with prep jobs. Null if none can.
     */
    private static @Nullable List<Job> planFor(MinecraftServer server, List<CookeryCompat.Dish> candidates,
                                               Map<CookeryCompat.Station, Found> kitchen, List<ItemStack> bag) {
        // A direct plan for any candidate is preferred over a prep plan for a better-ranked one.
        for (CookeryCompat.Dish candidate : candidates) {
            Found found = kitchen.get(candidate.station());
            if (found.pos != null && missingFor(candidate, bag).isEmpty()) {
                return List.of(new Job(candidate, found.pos, false));
            }
        }

        for (CookeryCompat.Dish candidate : candidates) {
            Found found = kitchen.get(candidate.station());
            if (found.pos == null) {
                continue;
            }
            List<ItemStack> sim = new ArrayList<>(bag.size());
            for (ItemStack stack : bag) {
                sim.add(stack.copy());
            }
            List<Job> chain = new ArrayList<>();
            // Each candidate is tried on its own copy of the bag, so a failed attempt does not
            // shrink the next one's.
            if (planWithPrep(server, candidate, found.pos, sim, kitchen, 0, chain) && chain.size() <= MAX_JOBS) {
                return chain;
            }
        }
        return null;
    }

    /**
     * Plans {@code dish} at {@code pos}, cooking missing ingredients first up to
     * {@link #MAX_PREP_DEPTH}. On success takes the ingredients out of
     * {@code sim} (the simulated bag) and appends the jobs in order.
     */
    private static boolean planWithPrep(MinecraftServer server, CookeryCompat.Dish dish, BlockPos pos,
                                        List<ItemStack> sim, Map<CookeryCompat.Station, Found> kitchen,
                                        int depth, List<Job> jobs) {
        // Work on a copy so a failed plan leaves sim unchanged.
        List<ItemStack> trial = new ArrayList<>(sim.size());
        for (ItemStack stack : sim) {
            trial.add(stack.copy());
        }
        List<Job> chain = new ArrayList<>();
        for (Ingredient ingredient : dish.ingredients()) {
            if (takeOne(trial, dish, ingredient)) {
                continue;
            }
            // Depth 0 is the requested dish, and each prep level adds one. With MAX_PREP_DEPTH 2 a
            // missing ingredient can be made by a recipe at depth 1, whose own missing ingredient
            // can be made at depth 2. Anything missing at depth 2 ends the plan.
            if (depth >= MAX_PREP_DEPTH || !makeOne(server, ingredient, trial, kitchen, depth, chain)) {
                return false;
            }
            // Taking again after makeOne can still fail, for example when the made item does not
            // pass the shaker test. The check runs at MAX_JOBS, not above it, because this dish's
            // own job is appended after the chain and would exceed the cap.
            if (!takeOne(trial, dish, ingredient) || chain.size() >= MAX_JOBS) {
                return false;
            }
        }
        sim.clear();
        sim.addAll(trial);
        jobs.addAll(chain);
        // Only the top-level dish gets keep false, and it is appended last, so the final job
        // always serves and jobIndex never steps past the end of the list.
        jobs.add(new Job(dish, pos, depth > 0));
        return true;
    }

    /** Plans a recipe that makes one of this ingredient's items at a free station. */
    private static boolean makeOne(MinecraftServer server, Ingredient ingredient, List<ItemStack> sim,
                                   Map<CookeryCompat.Station, Found> kitchen, int depth, List<Job> jobs) {
        // The first item the ingredient accepts, and the first maker that plans, wins; makers are
        // not compared.
        for (ItemStack option : ingredient.getItems()) {
            for (CookeryCompat.Dish maker : CookeryCompat.makersOf(server, option.getItem())) {
                Found found = kitchen.get(maker.station());
                // The caller's trial list is passed down, so a successful maker has already taken
                // its own ingredients from it before the result is added.
                if (found.pos == null
                        || !planWithPrep(server, maker, found.pos, sim, kitchen, depth + 1, jobs)) {
                    continue;
                }
                // Its result is in the simulated bag now.
                sim.add(maker.result().copy());
                return true;
            }
        }
        return false;
    }

    /** Uses up one bag item that fits the ingredient, if there is one. */
    private static boolean takeOne(List<ItemStack> sim, CookeryCompat.Dish dish, Ingredient ingredient) {
        for (ItemStack stack : sim) {
            // Shrunk stacks stay in the list at count zero, so they are skipped here rather than
            // removed.
            if (!stack.isEmpty() && fits(dish, ingredient, stack)) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /** The ingredient test; for the shaker the stack must also fit the shaker. */
    private static boolean fits(CookeryCompat.Dish dish, Ingredient ingredient, ItemStack stack) {
        return ingredient.test(stack)
                && (dish.station() != CookeryCompat.Station.SHAKER || TavernCompat.fitsShaker(stack));
    }

    /**
     * For a tub dish with a free tub in reach, the dish as that tub makes it, or
     * null if it does not; any other dish as it is.
     */
    private static @Nullable CookeryCompat.Dish atHand(CookeryCompat.Dish dish,
                                                       Map<CookeryCompat.Station, Found> kitchen, Level level) {
        Found found = kitchen.get(dish.station());
        if (dish.station() != CookeryCompat.Station.TUB || found.pos == null) {
            return dish;
        }
        BlockEntity tub = level.getBlockEntity(found.pos);
        // Without a block entity at the tub position, the dish counts as not makeable there.
        return tub == null ? null : TavernCompat.tubDishAt(dish, tub);
    }

    /**
     * The candidates adjusted to what is in reach. If none fit, the tub is
     * marked busy and the original list is returned.
     */
    private static List<CookeryCompat.Dish> atHand(List<CookeryCompat.Dish> candidates,
                                                   Map<CookeryCompat.Station, Found> kitchen, Level level) {
        List<CookeryCompat.Dish> out = new ArrayList<>(candidates.size());
        for (CookeryCompat.Dish candidate : candidates) {
            CookeryCompat.Dish fit = atHand(candidate, kitchen, level);
            if (fit != null) {
                out.add(fit);
            }
        }
        if (!out.isEmpty()) {
            return out;
        }
        Found tub = kitchen.get(CookeryCompat.Station.TUB);
        // This side effect on the shared scan result makes planFor and firstReachable skip the
        // tub, and the failure report then says station_busy. With an empty candidate list the tub
        // is marked busy too.
        tub.pos = null;
        tub.sawBusy = true;
        return candidates;
    }

    /** The first candidate with a free station found. */
    private static @Nullable CookeryCompat.Dish firstReachable(List<CookeryCompat.Dish> candidates,
                                                               Map<CookeryCompat.Station, Found> kitchen) {
        for (CookeryCompat.Dish candidate : candidates) {
            if (kitchen.get(candidate.station()).pos != null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The result items whose id equals the name (the full id when the name has
     * a namespace, the path otherwise); failing that, the one with the shortest
     * id containing it; failing that, none.
     */
    private static Set<Item> resolveDish(List<CookeryCompat.Dish> all, String name) {
        // The mode is set per name: with a colon, full ids are compared; without one, paths are,
        // across all namespaces.
        boolean namespaced = name.contains(":");
        Set<Item> exact = new LinkedHashSet<>();
        Item best = null;
        int bestLen = Integer.MAX_VALUE;
        for (CookeryCompat.Dish candidate : all) {
            Item item = candidate.result().getItem();
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            String key = namespaced ? id.toString() : id.getPath();
            if (key.equals(name)) {
                exact.add(item);
            } else if (key.contains(name) && key.length() < bestLen) {
                best = item;
                bestLen = key.length();
            }
        }
        if (!exact.isEmpty()) {
            return exact;
        }
        return best == null ? Set.of() : Set.of(best);
    }

    // =========================================================================
    // What she has, and what there is
    // =========================================================================

    /** The non-empty stacks in her bag slots. */
    private static List<ItemStack> bagStacks(CompanionInventory inv) {
        List<ItemStack> stacks = new ArrayList<>();
        // Only slots 5 to 40, 36 in all, count as the bag; slots 0 to 4 are left out.
        for (int i = 5; i < 41; i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (!stack.isEmpty()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /** What the bag lacks for this dish, counted by the first item of each missing ingredient. */
    private static Map<Item, Integer> missingFor(CookeryCompat.Dish dish, List<ItemStack> bag) {
        // Counts are tracked in a side array so the real stacks are not touched.
        int[] left = new int[bag.size()];
        for (int i = 0; i < left.length; i++) {
            left[i] = bag.get(i).getCount();
        }
        Map<Item, Integer> missing = new LinkedHashMap<>();
        for (Ingredient ingredient : dish.ingredients()) {
            boolean found = false;
            for (int i = 0; i < left.length; i++) {
                if (left[i] > 0 && fits(dish, ingredient, bag.get(i))) {
                    left[i]--;
                    found = true;
                    break;
                }
            }
            if (!found) {
                // A shortfall is named by the first item the ingredient lists, even when other
                // items would also fit.
                missing.merge(ingredient.getItems()[0].getItem(), 1, Integer::sum);
            }
        }
        return missing;
    }

    /** The nearest free station of each type around her, noting busy and cold ones. */
    private static Map<CookeryCompat.Station, Found> scanStations(WhispersEntity mob) {
        Map<CookeryCompat.Station, Found> kitchen = new EnumMap<>(CookeryCompat.Station.class);
        for (CookeryCompat.Station station : CookeryCompat.Station.values()) {
            kitchen.put(station, new Found());
        }
        Level level = mob.level();
        BlockPos origin = mob.blockPosition();
        // betweenClosed hands out one reused mutable position, which is why the kept position is
        // copied with immutable().
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-SCAN_RADIUS, -SCAN_HEIGHT, -SCAN_RADIUS),
                origin.offset(SCAN_RADIUS, SCAN_HEIGHT, SCAN_RADIUS))) {
            CookeryCompat.Station station = CookeryCompat.stationAt(level, pos);
            if (station == null) {
                continue;
            }
            Found found = kitchen.get(station);
            CookeryCompat.Use use = CookeryCompat.useOf(station, level, pos);
            if (use == CookeryCompat.Use.BUSY) {
                found.sawBusy = true;
                continue;
            }
            if (use == CookeryCompat.Use.COLD) {
                found.sawCold = true;
                continue;
            }
            double dist = pos.distToCenterSqr(mob.getX(), mob.getY(), mob.getZ());
            // The comparison is strict, so among equally near stations the first in scan order
            // wins. Busy and cold stations never reach this point, so pos only ever holds a free
            // one.
            if (dist < found.dist) {
                found.dist = dist;
                found.pos = pos.immutable();
            }
        }
        return kitchen;
    }

    // =========================================================================
    // Handling
    // =========================================================================

    /** Puts the stack in her main hand. */
    void hold(ItemStack stack) {
        mob.setItemSlot(EquipmentSlot.MAINHAND, stack);
    }

    /** One item that fits the ingredient, out of her bag. */
    ItemStack takeFromBag(Ingredient ingredient) {
        return takeSameFromBag(ingredient, 1);
    }

    /**
     * Up to {@code count} items out of her bag: the first stack that passes the
     * test, then more of the same item with the same components.
     */
    ItemStack takeSameFromBag(Predicate<ItemStack> ingredient, int count) {
        MinecraftServer server = mob.level().getServer();
        if (server == null) {
            return ItemStack.EMPTY;
        }
        CompanionData data = CompanionData.of(mob);
        CompanionInventory inv = data.getInventory();
        ItemStack taken = ItemStack.EMPTY;
        // The first stack is chosen by the predicate. After that only the same item with the same
        // components is added, until count is reached.
        for (int slot = 5; slot < 41 && taken.getCount() < count; slot++) {
            ItemStack stack = inv.getStackInSlot(slot);
            if (!stack.isEmpty() && (taken.isEmpty()
                    ? ingredient.test(stack)
                    : ItemStack.isSameItemSameComponents(taken, stack))) {
                ItemStack part = inv.extractItem(slot, count - taken.getCount(), false);
                if (!part.isEmpty()) {
                    // Every extracted part is recorded as consumed by her.
                    GiftHandler.recordSelfConsumed(inv, part, part.getCount());
                    if (taken.isEmpty()) {
                        taken = part;
                    } else {
                        taken.grow(part.getCount());
                    }
                }
            }
        }
        if (!taken.isEmpty()) {
            data.markInventoryDirty();
        }
        return taken;
    }

    /** Puts what she holds back in her bag. */
    void stashHand() {
        ItemStack held = mob.getMainHandItem();
        if (held.isEmpty()) {return;}
        hold(ItemStack.EMPTY);
        returnToBag(held);
    }

    /** Takes the fresh, wanted drops in the box out of the world and returns copies of them. */
    List<ItemStack> collectDrops(AABB box, Predicate<ItemStack> wanted) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemEntity drop : mob.level().getEntitiesOfClass(ItemEntity.class, box)) {
            // Only drops at most 2 ticks old are taken, so items already lying near the station
            // are left alone.
            if (drop.isAlive() && drop.getAge() <= FRESH_DROP_TICKS && wanted.test(drop.getItem())) {
                // The copy is made before discard, so the returned stack does not depend on the
                // removed entity.
                out.add(drop.getItem().copy());
                drop.discard();
            }
        }
        return out;
    }

    /** Into her bag slots; returns what did not fit. */
    private static ItemStack putInBag(CompanionData data, ItemStack stack) {
        CompanionInventory inv = data.getInventory();
        GiftHandler.recordSelfAcquired(inv, stack, stack.getCount());
        ItemStack rest = stack;
        // Slots are filled in order until the stack is used up or the bag ends.
        for (int slot = 5; slot < 41 && !rest.isEmpty(); slot++) {
            rest = inv.insertItem(slot, rest, false);
        }
        data.markInventoryDirty();
        return rest;
    }

    /** See {@link #stash(WhispersEntity, ItemStack)}. */
    void returnToBag(ItemStack stack) {
        stash(mob, stack);
    }

    /** Into her bag; what does not fit is dropped at her feet. */
    static void stash(WhispersEntity mob, ItemStack stack) {
        MinecraftServer server = mob.level().getServer();
        if (server == null || stack.isEmpty()) {
            return;
        }
        ItemStack rest = putInBag(CompanionData.of(mob), stack);
        if (!rest.isEmpty()) {
            // What does not fit is spawned just above her feet with a small upward push.
            ItemEntity drop = new ItemEntity(mob.level(), mob.getX(), mob.getY() + 0.25, mob.getZ(), rest);
            drop.setDeltaMovement(0, 0.1, 0);
            drop.addTag("koamc_companion_drop");
            mob.level().addFreshEntity(drop);
        }
    }

    /** Into the player's inventory; what does not fit drops at the player's feet with no pickup delay. */
    static void giveToPlayer(WhispersEntity mob, ServerPlayer sp, ItemStack stack) {
        // The copy leaves the caller's stack unchanged; rest is what the inventory shrinks as it
        // adds.
        ItemStack rest = stack.copy();
        if (!sp.getInventory().add(rest) && !rest.isEmpty()) {
            ItemEntity drop = new ItemEntity(mob.level(), sp.getX(), sp.getY() + 0.25, sp.getZ(), rest);
            drop.setDeltaMovement(0, 0.1, 0);
            // With no pickup delay, the player can pick up the overflow at once.
            drop.setNoPickUpDelay();
            drop.addTag("koamc_companion_drop");
            mob.level().addFreshEntity(drop);
        }
    }

    /** A grey system message to the target player, her name as the first argument. */
    private void tell(String key, Object... args) {
        if (!(target instanceof ServerPlayer sp)) {return;}
        // The key's first argument is always her name, and the caller's arguments are shifted one
        // place along.
        Object[] full = new Object[args.length + 1];
        full[0] = mob.getCachedCharacterName();
        System.arraycopy(args, 0, full, 1, args.length);
        sp.sendSystemMessage(Component.translatable("zallabex.cook." + key, full).withStyle(ChatFormatting.GRAY));
    }

    /** Reports the cook result as a world event, when a player is the target. */
    private void fire(String triggerType, String fact) {
        if (target instanceof ServerPlayer sp) {
            WorldEventListener.fireCookResult(mob, sp, triggerType, fact);
        }
    }

    private static Component listOf(Map<Item, Integer> items) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (Map.Entry<Item, Integer> e : items.entrySet()) {
            if (!first) {
                out.append(", ");
            }
            out.append(new ItemStack(e.getKey()).getHoverName()).append(" x" + e.getValue());
            first = false;
        }
        return out;
    }

    private static String name(ItemStack stack) {
        return stack.getHoverName().getString();
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** Logs why the cook did not start and drops the pending action. */
    private boolean fail(String reason) {
        ZallaBex.LOGGER.info("[Cook] not started: {}", reason);
        // The pending action is cleared so the same request is not tried again on the next check.
        mob.setPendingAction(null);
        return false;
    }

    private void stopCooking(String because) {
        tell("failed", dish.result().getHoverName());
        fire("cook_failed", "You started cooking " + name(dish.result()) + " and had to stop: " + because + ".");
        giveUp(because);
    }

    private void giveUp(String reason) {
        ZallaBex.LOGGER.info("[Cook] stopped on job {} of {}: {}", jobIndex + 1, jobs.size(), reason);
        mob.setPendingAction(null);
        // done makes canContinueAction false, so onStop runs the cleanup on the next goal update.
        done = true;
    }
}
