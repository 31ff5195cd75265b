/*
 * Sends the mob to the nearest feast block with a serving left, takes one serving through
 * `FarmersCompat`, then either gives it to the target player or eats it herself. `canStartAction`
 * picks the feast and decides from the request's param whose serving it is. `start` saves and
 * empties both hands. `tick` then runs the steps WALK, REACH, TAKE and then EAT or the hand-over,
 * with `wait` pausing between them. `finish` clears the pending action and sets `done`, which ends
 * the goal. `onStop` stashes any serving still held and restores the saved hands. `sampleFeast`
 * reuses the same scan to describe the feast for the prompt.
 */
package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.compat.FarmersCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;

import java.util.EnumSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Takes a serving off a Farmer's Delight feast and hands it to the player, or eats it herself when the player
 * said so.
 *
 * The feast block is reached only through {@link FarmersCompat}.
 */
public class ServeFeastGoal extends AbstractActionGoal {

    /**
     * The scan box is 25 by 9 by 25 blocks, so `nearestFeast` reads 5625 block states per call.
     */
    private static final int SCAN_RADIUS = 12;
    private static final int SCAN_HEIGHT = 4;
    /** Within this distance she counts ticks and stops walking after a while anyway. */
    private static final double REACH_SQR = 12.25;
    /** Close enough to stop walking at once. */
    private static final double CLOSE_SQR = 5.0;
    /**
     * Ticks counted inside reach range before she stops walking anyway; the count must exceed 30,
     * so it moves on at the 31st.
     */
    private static final int CLOSE_IN_TICKS = 30;
    private static final int REPATH_TICKS = 10;
    private static final double MOVE_SPEED = 1.1;
    /** Walking gives up after this many ticks. */
    private static final int WALK_BUDGET_TICKS = 20 * 20;
    /**
     * Pause between lifting the container and taking the serving.
     */
    private static final int HAND_GAP_TICKS = 10;

    private static final int EAT_TICKS = 40;
    /**
     * Each bite sets `wait` to 3, so a bite happens on every fourth call of `tick` while eating.
     */
    private static final int BITE_GAP_TICKS = 3;

    private enum Step { WALK, REACH, TAKE, EAT }

    /** The feast found when the action started. */
    private BlockPos feast;
    /**
     * True when the request's param names her as the one to eat.
     */
    private boolean self;

    private Step step;
    private int walkTicks;
    private int nearTicks;
    private int wait;

    /** The serving in her hand, and the food she eats when it is hers. */
    private ItemStack plate = ItemStack.EMPTY;
    private boolean done;
    /**
     * Guards `onStop` so the saved hands are restored only when `start` actually took them.
     */
    private boolean handsTaken;
    private ItemStack savedMainhand = ItemStack.EMPTY;
    private ItemStack savedOffhand = ItemStack.EMPTY;
    /**
     * Game time at which eating ends; measured on the level clock rather than by counting calls.
     */
    private long eatUntil;

    public ServeFeastGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() { return ActionVerb.SERVE; }

    // --------------------------------------------------------------------------
    //  AbstractActionGoal hooks
    // --------------------------------------------------------------------------

    @Override
    protected boolean canStartAction() {
        PendingAction pending = mob.getPendingAction();
        if (pending == null) return false;

        // The compat check comes first, so no block scan is made when feasts are not available.
        BlockPos found = FarmersCompat.feastsAvailable() ? nearestFeast(mob) : null;
        if (found == null) {
            // No servings left: tell them once and drop the request.
            tell("none");
            ZallaBex.LOGGER.info("[Serve] not started: no feast with a serving left in reach");
            // Clearing the request keeps the same impossible request from being tried again.
            mob.setPendingAction(null);
            return false;
        }

        this.feast = found;
        this.self = isSelf(pending.param());
        return true;
    }

    private static boolean isSelf(@Nullable String param) {
        if (param == null) return false;
        // Drops every character outside lowercase a to z before comparing, e.g. "my self." becomes
        // "myself" and matches, while "Me" becomes "e" and does not.
        String who = param.replaceAll("[^a-z]", "");
        return who.equals("self") || who.equals("me") || who.equals("myself") || who.equals("yourself");
    }

    @Override
    protected boolean canContinueAction() { return ! done; }

    @Override
    public void start() {
        done = false;
        step = Step.WALK;
        walkTicks = 0;
        nearTicks = 0;
        wait = 0;
        plate = ItemStack.EMPTY;
        // Copies are kept so that `onStop` can put back exactly what she held before.
        savedMainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        savedOffhand = mob.getItemBySlot(EquipmentSlot.OFFHAND).copy();
        mob.setHandsStowed(true);
        mob.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        handsTaken = true;
        ZallaBex.LOGGER.info("[Serve] a serving off the feast at {} for {}", feast, self ? "herself" : "the player");
    }

    @Override
    public void tick() {
        if (done) return;
        Level level = mob.level();

        mob.getLookControl().setLookAt(feast.getX() + 0.5, feast.getY() + 0.5, feast.getZ() + 0.5);

        if (step == Step.WALK) {
            double dist = feast.distToCenterSqr(mob.getX(), mob.getY(), mob.getZ());
            // Within about 2.24 blocks she stops at once. Between that and 3.5 blocks she keeps
            // walking but counts ticks. For example, at a squared distance of 9 she moves on after
            // 31 ticks, even if she never gets closer.
            if (dist > CLOSE_SQR) {
                boolean inReach = dist <= REACH_SQR;
                // `nearTicks` is not reset when she drifts out of reach, so ticks spent in reach
                // add up over the whole walk.
                if (inReach) nearTicks++;
                if (inReach && nearTicks > CLOSE_IN_TICKS) {
                    step = Step.REACH;
                } else {
                    // The budget is 400 ticks of walking; over that she tells the player and gives
                    // up.
                    if (++walkTicks > WALK_BUDGET_TICKS) {
                        tell("unreachable");
                        giveUp("could not get to the feast");
                        return;
                    }
                    // `walkTicks` is 1 on the first walking tick, so a path is requested at once,
                    // then again on ticks 11, 21 and so on, or whenever navigation has finished.
                    if (walkTicks % REPATH_TICKS == 1 || mob.getNavigation().isDone()) {
                        mob.getNavigation().moveTo(feast.getX() + 0.5, feast.getY(), feast.getZ() + 0.5, MOVE_SPEED);
                    }
                    return;
                }
            } else {
                step = Step.REACH;
            }
        }

        // Reached only once WALK is over, so she stands still for every later step.
        mob.getNavigation().stop();

        if (wait > 0) {
            wait--;
            return;
        }

        switch (step) {
            case REACH -> {
                // Hold the container the serving comes in and swing.
                BlockState state = level.getBlockState(feast);
                ItemStack next = FarmersCompat.feastServing(state);
                // Checking the serving before taking it means an emptied or removed feast ends the
                // action before anything is taken.
                if (next.isEmpty()) {
                    tell("none");
                    giveUp("the feast was gone when she got there");
                    return;
                }
                mob.setItemSlot(EquipmentSlot.MAINHAND, next.getCraftingRemainingItem());
                mob.swing(InteractionHand.MAIN_HAND);
                // TAKE runs after this pause of 10 ticks.
                wait = HAND_GAP_TICKS;
                step = Step.TAKE;
            }
            case TAKE -> {
                plate = FarmersCompat.feastTake(level, feast);
                if (plate.isEmpty()) {
                    tell("none");
                    giveUp("the feast had no serving to take");
                    return;
                }
                // The hand gets a copy so that `plate` remains a separate stack that is eaten,
                // handed over or stashed later.
                mob.setItemSlot(EquipmentSlot.MAINHAND, plate.copy());
                mob.swing(InteractionHand.MAIN_HAND);

                if (self) {
                    mob.startEating(EAT_TICKS);
                    eatUntil = level.getGameTime() + EAT_TICKS;
                    step = Step.EAT;
                } else {
                    handOver();
                }
            }
            case EAT -> {
                if (level.getGameTime() < eatUntil) {
                    bite(level);
                    wait = BITE_GAP_TICKS;
                    return;
                }
                ItemStack eaten = plate;
                // `plate` is emptied before eating, so `onStop` does not stash the same food a
                // second time.
                plate = ItemStack.EMPTY;
                tell("self", eaten.getHoverName());
                report(eaten);
                ZallaBex.LOGGER.info("[Serve] ate {}", itemId(eaten));
                mob.eat(level, eaten);
                finish();
            }
            default -> { }
        }
    }

    /** Gives the serving to the player, or stashes it when there is no player to take it. */
    private void handOver() {
        ItemStack served = plate;
        plate = ItemStack.EMPTY;
        // When the target is not a server player, the serving is stashed instead and no event is
        // reported.
        if (target instanceof ServerPlayer sp) {
            CookGoal.giveToPlayer(mob, sp, served);
            sp.sendSystemMessage(Component.translatable("zallabex.action.gave_item",
                    mob.getCachedCharacterName(), served.getHoverName()).withStyle(ChatFormatting.GRAY));
            report(served);
        } else {
            // No player to take it: she keeps it.
            CookGoal.stash(mob, served);
        }
        ZallaBex.LOGGER.info("[Serve] served {}", itemId(served));
        finish();
    }

    /** One bite: food particles at her mouth and the eating sound. */
    private void bite(Level level) {
        // Particles are sent only on the server level, while the sound plays either way.
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, plate),
                    mob.getX(), mob.getY() + mob.getEyeHeight() * 0.8, mob.getZ(),
                    6, 0.1, 0.1, 0.1, 0.05);
        }
        mob.playSound(SoundEvents.GENERIC_EAT, 0.8F, 1.0F);
    }

    private void report(ItemStack serving) {
        Models.EventLog ev = new Models.EventLog();
        ev.kind = "feast_served";
        ev.itemId = itemId(serving);
        // Marks whether she ate it herself or served it to the player.
        ev.self = self;
        Brain.postEventLog(mob.ownerId(), ev);
    }

    @Override
    protected void onStop() {
        // A serving still in `plate` means the action stopped between taking it and finishing, for
        // example in the middle of eating.
        if (! plate.isEmpty()) {
            // Stopped with the serving still in hand: keep the food.
            CookGoal.stash(mob, plate);
            plate = ItemStack.EMPTY;
        }
        if (handsTaken) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, savedMainhand);
            mob.setItemSlot(EquipmentSlot.OFFHAND, savedOffhand);
            mob.setHandsStowed(false);
            handsTaken = false;
        }
        savedMainhand = ItemStack.EMPTY;
        savedOffhand = ItemStack.EMPTY;
        // The feast position is dropped so that the next start has to find one again through
        // `canStartAction`.
        feast = null;
    }

    // --------------------------------------------------------------------------
    //  Reading the feast, for the brain
    // --------------------------------------------------------------------------

    /**
     * What the nearby feast is, for the prompt.
     *
     * @return null when there is no feast with a serving in reach.
     */
    @Nullable
    public static Models.Feast sampleFeast(WhispersEntity mob) {
        if (! FarmersCompat.feastsAvailable()) return null;
        BlockPos pos = nearestFeast(mob);
        if (pos == null) return null;
        BlockState state = mob.level().getBlockState(pos);

        Models.Feast out = new Models.Feast();
        // Turns the block's registry path into a readable name, e.g. "roast_chicken_block" becomes
        // "roast chicken".
        out.name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().replaceFirst("_block$", "").replace('_', ' ');
        out.servings = FarmersCompat.feastServings(state);
        return out;
    }

    /** The closest feast in scan range with a serving left. */
    @Nullable
    private static BlockPos nearestFeast(WhispersEntity mob) {
        Level level = mob.level();
        BlockPos origin = mob.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        // `betweenClosed` hands out one reused mutable position, which is why the best one is made
        // immutable before it is kept.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-SCAN_RADIUS, -SCAN_HEIGHT, -SCAN_RADIUS),
                                                   origin.offset(SCAN_RADIUS, SCAN_HEIGHT, SCAN_RADIUS))) {
            if (FarmersCompat.feastServings(level.getBlockState(pos)) <= 0) continue;
            double dist = pos.distToCenterSqr(mob.getX(), mob.getY(), mob.getZ());
            // The comparison is strict, so on a tie the position found first in scan order wins.
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.immutable();
            }
        }
        return best;
    }

    // --------------------------------------------------------------------------
    //  Speaking for her
    // --------------------------------------------------------------------------

    /** Sends a grey {@code zallabex.feast.<key>} line to the player, if the target is one. */
    private void tell(String key, Object... args) {
        // Only players get these lines; any other target is skipped silently.
        if (! (target instanceof ServerPlayer sp)) return;
        // {0} is her name and {1}, where there is one, the serving.
        Object[] full = new Object[args.length + 1];
        // Her name is always put in front, so the caller's arguments start at {1}.
        full[0] = mob.getCachedCharacterName();
        System.arraycopy(args, 0, full, 1, args.length);
        sp.sendSystemMessage(
                Component.translatable("zallabex.feast." + key, full).withStyle(ChatFormatting.GRAY));
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private void finish() {
        mob.setPendingAction(null);
        // Clearing the pending action stops the request from starting again, and `done` ends the
        // goal through `canContinueAction`.
        done = true;
    }

    /** Logs why and drops the request. */
    private void giveUp(String reason) {
        ZallaBex.LOGGER.info("[Serve] stopped: {}", reason);
        finish();
    }
}
