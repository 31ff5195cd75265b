package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.compat.TavernCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * "Pour me a drink": the companion walks to the nearest barrel with a tap, stands an empty bottle under the tap,
 * turns it, waits for the bottle to fill and then either hands the drink to the player or drinks it herself.
 *
 * {@link #sampleTavern} reads the nearest barrel's drink, level and bottle count straight off the block entity.
 */
public class PourDrinkGoal extends AbstractActionGoal {

    /** How far around her to look for a barrel. */
    private static final int SCAN_RADIUS = 12;
    /**
     * Vertical half-height of the scan box. With SCAN_RADIUS 12 the box is 25 x 9 x 25, which is
     * 5625 positions per scan.
     */
    private static final int SCAN_HEIGHT = 4;
    /** Squared distance to the spot under the tap within which she may start after a short approach. */
    private static final double REACH_SQR = 12.25;
    /** Squared distance to the spot under the tap at which she starts right away. */
    private static final double CLOSE_SQR = 5.0;
    /**
     * Ticks she may spend within REACH_SQR while still closing in to CLOSE_SQR. 12.25 is 3.5
     * blocks squared and 5.0 is about 2.24 blocks, so she starts at once within 2.24 blocks, or
     * after 30 ticks spent within 3.5.
     */
    private static final int CLOSE_IN_TICKS = 30;
    /** Re-path cadence while walking. */
    private static final int REPATH_TICKS = 10;
    private static final double MOVE_SPEED = 1.1;
    /** Give up walking after ~20 s. */
    private static final int WALK_BUDGET_TICKS = 400;
    /** Pause between showing the bottle, placing it and turning the tap. */
    private static final int HAND_GAP_TICKS = 10;
    /** How long to wait for the bottle to fill before giving up. */
    private static final int FILL_BUDGET_TICKS = 100;
    /** How long to wait on a tap that is already running. */
    private static final int TAP_BUSY_TICKS = 60;
    /** Drinking time when she pours for herself, with a sip sound every SIP_GAP_TICKS. */
    private static final int DRINK_TICKS = 40;
    private static final int SIP_GAP_TICKS = 4;

    /**
     * tap is null for a barrel that holds a drink but has no tap. sampleTavern reports such a
     * cask; canStartAction refuses it.
     */
    private record Cask(BlockPos barrel, @Nullable BlockPos tap) {}

    /**
     * barrel, tap and spot are set by canStartAction and nulled by onStop. spot is always the
     * block under tap.
     */
    private BlockPos barrel;
    private BlockPos tap;
    private BlockPos spot;
    private boolean self;
    private Step step;
    private int walkTicks;
    private int nearTicks;
    private int wait;
    private boolean bottleShown;
    /**
     * True only while a bottle she set herself stands under the tap. takeBackBottle removes
     * nothing unless this is set, so a bottle that was already there is left alone.
     */
    private boolean placed;
    /**
     * -1 until the tap is first seen running. start resets it; turnTap never does.
     */
    private long tapSince;
    private long fillSince;
    private long drinkUntil;
    private ItemStack drink = ItemStack.EMPTY;

    private boolean done;

    /**
     * Set only after start has saved and cleared her hands, so onStop restores them once and never
     * from an unsaved snapshot.
     */
    private boolean handsTaken;
    private ItemStack savedMainhand = ItemStack.EMPTY;
    private ItemStack savedOffhand = ItemStack.EMPTY;

    private enum Step {
        WALK,
        BOTTLE,
        TURN,
        FILL,
        DRINK
    }

    public PourDrinkGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.POUR;
    }

    @Override
    protected boolean canStartAction() {
        PendingAction pending = mob.getPendingAction();
        if (pending == null) return false;
        // Without tap support no scan runs, and she reports "none".
        Cask cask = TavernCompat.tapsAvailable() ? nearestCask(mob) : null;
        if (cask == null || cask.tap() == null) {
            tell(cask == null ? "none" : "no_tap");
            ZallaBex.LOGGER.info(
                    "[Pour] not started: {}", cask == null ? "no barrel with a drink in reach" : "the barrel has no tap");
            // Clearing the request makes the next check return false at once, so the same request
            // is not retried and the message is not repeated.
            mob.setPendingAction(null);
            return false;
        }
        barrel = cask.barrel();
        tap = cask.tap();
        spot = cask.tap().below(); // her bottle stands under the tap
        self = isSelf(pending.param());
        return true;
    }

    /** The parameter is free text, so normalise it before comparing. */
    private static boolean isSelf(@Nullable String param) {
        // No parameter means she pours for the player.
        if (param == null) return false;
        // Everything but lowercase letters is dropped, so " me." matches as "me" and "my-self" as
        // "myself".
        String p = param.replaceAll("[^a-z]", "");
        return p.equals("self") || p.equals("me") || p.equals("myself") || p.equals("yourself");
    }

    @Override
    protected boolean canContinueAction() {
        return !done;
    }

    @Override
    public void start() {
        done = false;
        step = Step.WALK;
        walkTicks = 0;
        nearTicks = 0;
        wait = 0;
        bottleShown = false;
        placed = false;
        tapSince = -1;
        drink = ItemStack.EMPTY;
        // Snapshot her hands and clear them; onStop puts them back.
        savedMainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        savedOffhand = mob.getItemBySlot(EquipmentSlot.OFFHAND).copy();
        mob.setHandsStowed(true);
        mob.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        handsTaken = true;
        ZallaBex.LOGGER.info(
                "[Pour] a bottle at the tap at {} for {}", tap, this.self ? "herself" : "the player");
    }

    @Override
    public void tick() {
        if (done) return;
        Level level = mob.level();

        // She faces the tap every tick, also while walking and waiting.
        mob.getLookControl().setLookAt(tap.getX() + 0.5, tap.getY() + 0.25, tap.getZ() + 0.5);

        if (step == Step.WALK) {
            // Walk to the spot under the tap; once within reach, she gets a short while to close in before starting.
            double dSpot = spot.distToCenterSqr(mob.getX(), mob.getY(), mob.getZ());
            // nearTicks is not reset when she drifts back out of reach, so the 30 ticks add up
            // over every tick spent within 3.5 blocks.
            boolean near = dSpot <= REACH_SQR;
            if (near) nearTicks++;
            if (dSpot > CLOSE_SQR && (!near || nearTicks <= CLOSE_IN_TICKS)) {
                ++walkTicks;
                if (walkTicks > WALK_BUDGET_TICKS) {
                    tell("unreachable");
                    giveUp("could not get to the tap");
                    return;
                }
                // Fires on walking ticks 1, 11, 21 and so on, and at once whenever navigation
                // reports done.
                if ((walkTicks % REPATH_TICKS) == 1 || mob.getNavigation().isDone()) {
                    mob.getNavigation().moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, MOVE_SPEED);
                }
                return;
            }
            // Falls through, so standBottle runs in this same tick.
            step = Step.BOTTLE;
        }
        // Runs on every tick after the walk, wait ticks included, so she holds still under the
        // tap.
        mob.getNavigation().stop();

        // wait pauses every step alike. Each step sets it to space out its beats.
        if (wait > 0) {
            wait--;
            return;
        }

        switch (step) {
            case BOTTLE -> standBottle(level);
            case TURN -> turnTap(level);
            case FILL -> waitForDrink(level);
            case DRINK -> {
                if (level.getGameTime() < drinkUntil) {
                    // Sips sound all the way down
                    mob.playSound(SoundEvents.GENERIC_DRINK, 0.8F, 1.0F);
                    // With wait 4 the next sip lands on the fifth tick, so 40 ticks give about 8
                    // sips.
                    wait = SIP_GAP_TICKS;
                    return;
                }
                // drink stays set through DRINK so that onStop can stash it if she is interrupted.
                // It is cleared only once she has finished.
                ItemStack was = drink;
                drink = ItemStack.EMPTY;
                tell("self", was.getHoverName());
                report(was);
                ZallaBex.LOGGER.info("[Pour] drank {}", itemId(was));
                finish();
            }
            default -> {}
        }
    }

    /**
     * Set an empty bottle under the tap. First the bottle appears in her hand, then it is placed and she swings,
     * so showing and placing are separate beats.
     */
    private void standBottle(Level level) {
        // Checked on every attempt, since the barrel can change between beats.
        if (TavernCompat.tapOf(level, barrel) == null) {
            tell("none");
            giveUp("the barrel or its tap was taken away");
            return;
        }
        BlockState under = level.getBlockState(spot);
        if (TavernCompat.isEmptyBottle(under)) {
            // An empty bottle already stands under the tap; use it instead of placing another.
            mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            // placed stays false here, so takeBackBottle will not remove a bottle she did not set.
            step = Step.TURN;
            return;
        }
        // Only a replaceable block is overwritten by the bottle.
        if (!under.canBeReplaced()) {
            tell("blocked");
            giveUp("something else stands under the tap");
            return;
        }
        // The first call only shows the bottle. Placing comes 10 ticks later and the tap turn 10
        // ticks after that.
        if (!bottleShown) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, TavernCompat.newBottle());
            bottleShown = true;
            wait = HAND_GAP_TICKS;
            return;
        }
        // Place the bottle under the tap and swing.
        level.setBlockAndUpdate(spot, TavernCompat.emptyBottle(level.getBlockState(tap)));
        level.playSound(
                null,
                spot,
                SoundEvents.GLASS_PLACE,
                SoundSource.BLOCKS,
                1.0F,
                1.0F);
        mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        mob.swing(InteractionHand.MAIN_HAND);
        placed = true;
        wait = HAND_GAP_TICKS;
        step = Step.TURN;
    }

    private void turnTap(Level level) {
        long now = level.getGameTime();
        // The barrel and its tap may have been removed since she started.
        BlockEntity cask = TavernCompat.barrelAt(level, barrel);
        if (cask == null || TavernCompat.tapOf(level, barrel) == null) {
            tell("none");
            giveUp("the barrel or its tap was taken away");
            return;
        }
        if (TavernCompat.tapRunning(level, tap)) {
            // The tap is already running: wait a little for it to stop, then give up.
            if (tapSince < 0) tapSince = now;
            if (now - tapSince > TAP_BUSY_TICKS) {
                tell("failed");
                giveUp("the tap stayed open");
            }
            return;
        }
        if (!TavernCompat.canPour(cask, level, tap, mob)) {
            tell("none");
            giveUp("the barrel had nothing to pour");
            return;
        }
        TavernCompat.turnTap(level, tap);
        mob.swing(InteractionHand.MAIN_HAND);
        // FILL measures its 100-tick budget from here.
        fillSince = now;
        step = Step.FILL;
    }

    private void waitForDrink(Level level) {
        BlockState under = level.getBlockState(spot);
        // Once the block under the tap is no longer an empty bottle, it is the filled drink.
        if (!under.isAir() && !TavernCompat.isEmptyBottle(under) && level instanceof ServerLevel sl) {
            // Drops are read before the block is cleared, while the block entity at spot still
            // exists.
            List<ItemStack> drops = Block.getDrops(under, sl, spot, level.getBlockEntity(spot));
            // With no drops there is nothing to collect, so she keeps waiting until the fill
            // budget runs out.
            if (!drops.isEmpty()) {
                // 35: update neighbours and clients without dropping items
                level.setBlock(spot, Blocks.AIR.defaultBlockState(), 35);
                level.playSound(
                        null,
                        spot,
                        SoundEvents.GLASS_PLACE,
                        SoundSource.BLOCKS,
                        1.0F,
                        1.0F);
                // The bottle is gone now, so takeBackBottle has nothing to remove.
                placed = false;
                drink = drops.get(0);
                // Anything else the block dropped is handed over right away.
                for (int i = 1; i < drops.size(); i++) hand(drops.get(i));
                // Her hand gets a copy. drink remains the stack that is handed over or reported.
                mob.setItemSlot(EquipmentSlot.MAINHAND, drink.copy());
                mob.swing(InteractionHand.MAIN_HAND);
                if (self) {
                    mob.startEating(DRINK_TICKS);
                    drinkUntil = level.getGameTime() + DRINK_TICKS;
                    step = Step.DRINK;
                } else {
                    handOver();
                }
                return;
            }
        }
        // Gives up once more than 100 ticks (5 s) have passed since the tap was turned.
        if (level.getGameTime() - fillSince > FILL_BUDGET_TICKS) {
            tell("failed");
            giveUp("the bottle under the tap never filled");
        }
    }

    /** Give the poured drink to the player, or stash it if there is no player to give it to. */
    private void handOver() {
        ItemStack was = drink;
        drink = ItemStack.EMPTY;
        // Only a server player gets the drink, the chat line and the event. Otherwise the drink is
        // stashed with no report.
        if (target instanceof ServerPlayer sp) {
            CookGoal.giveToPlayer(mob, sp, was);
            sp.sendSystemMessage(Component.translatable(
                            "zallabex.action.gave_item", mob.getCachedCharacterName(), was.getHoverName())
                    .withStyle(ChatFormatting.GRAY));
            report(was);
        } else {
            CookGoal.stash(mob, was);
        }
        ZallaBex.LOGGER.info("[Pour] poured {} (level {})", itemId(was), TavernCompat.brewLevel(was));
        finish();
    }

    /**
     * Extra drops follow the same rule as the drink: to the player if there is one, else into the
     * stash.
     */
    private void hand(ItemStack stack) {
        if (target instanceof ServerPlayer sp) CookGoal.giveToPlayer(mob, sp, stack);
        else CookGoal.stash(mob, stack);
    }

    /** Tell the server which drink was poured and for whom. */
    private void report(ItemStack drank) {
        // Sent for a player's drink and for one she drank herself, never for a stashed drink.
        Models.EventLog log = new Models.EventLog();
        log.kind = "drink_poured";
        log.itemId = itemId(drank);
        log.brewLevel = TavernCompat.brewLevel(drank);
        log.self = this.self;
        Brain.postEventLog(mob.ownerId(), log);
    }

    @Override
    protected void onStop() {
        // A drink still held is not lost when the goal stops.
        if (!drink.isEmpty()) {
            CookGoal.stash(mob, drink);
            drink = ItemStack.EMPTY;
        }
        // Remove the bottle she placed if it is still standing there empty.
        takeBackBottle();
        // Give her hands back what they held before this goal.
        if (handsTaken) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, savedMainhand);
            mob.setItemSlot(EquipmentSlot.OFFHAND, savedOffhand);
            mob.setHandsStowed(false);
            handsTaken = false;
        }
        savedMainhand = ItemStack.EMPTY;
        savedOffhand = ItemStack.EMPTY;
        // Cleared after takeBackBottle, which needs spot. A later takeBackBottle call then returns
        // at once.
        barrel = null;
        tap = null;
        spot = null;
    }

    /** Remove the bottle she placed, if it is still standing under the tap empty. */
    private void takeBackBottle() {
        // placed is cleared first, so giveUp followed by onStop removes the bottle at most once.
        if (!placed || spot == null) return;
        placed = false;
        Level level = mob.level();
        // A filled bottle is left standing; only an empty one is removed.
        if (TavernCompat.isEmptyBottle(level.getBlockState(spot))) {
            level.setBlock(spot, Blocks.AIR.defaultBlockState(), 35);
        }
    }

    // ------------------------------------------------------------------
    // What she tells the server about a nearby barrel
    // ------------------------------------------------------------------

    /** The nearest barrel's drink, level, bottle count and whether it has a tap; null if there is no such barrel. */
    public static @Nullable Models.Tavern sampleTavern(WhispersEntity mob) {
        if (!TavernCompat.tapsAvailable()) return null;
        Cask cask = nearestCask(mob);
        if (cask == null) return null;
        BlockEntity be = TavernCompat.barrelAt(mob.level(), cask.barrel());
        if (be == null) return null;
        ItemStack inside = TavernCompat.barrelDrink(be);
        Models.Tavern out = new Models.Tavern();
        // The namespace is dropped and underscores become spaces, so "dark_ale" becomes "dark
        // ale".
        out.drink = BuiltInRegistries.ITEM
                .getKey(inside.getItem())
                .getPath()
                .replace('_', ' ');
        out.level = TavernCompat.barrelLevel(be);
        // The drink stack's count is reported as the bottle count.
        out.bottles = inside.getCount();
        out.tap = cask.tap() != null;
        return out;
    }

    /** The nearest barrel that holds a drink, preferring one with a tap. Empty barrels are skipped. */
    private static @Nullable Cask nearestCask(WhispersEntity mob) {
        Level level = mob.level();
        BlockPos origin = mob.blockPosition();
        Cask best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos :
                BlockPos.betweenClosed(origin.offset(-SCAN_RADIUS, -SCAN_HEIGHT, -SCAN_RADIUS),
                        origin.offset(SCAN_RADIUS, SCAN_HEIGHT, SCAN_RADIUS))) {
            BlockEntity be = TavernCompat.barrelAt(level, pos);
            if (be == null) continue;
            if (TavernCompat.barrelDrink(be).isEmpty()) continue;
            BlockPos tap = TavernCompat.tapOf(level, pos);
            // A barrel with a tap beats any closer one without.
            if (tap == null && best != null && best.tap() != null) continue;
            double dist = pos.distToCenterSqr(mob.getX(), mob.getY(), mob.getZ());
            // Among barrels of the same kind the nearer wins. An equal distance keeps the one
            // found first.
            boolean better = best == null || (tap != null && best.tap() == null) || dist < bestDist;
            if (better) {
                bestDist = dist;
                // betweenClosed hands out one reused mutable position, so the Cask keeps an
                // immutable copy.
                best = new Cask(pos.immutable(), tap);
            }
        }
        return best;
    }

    // ------------------------------------------------------------------
    // Tell / utility
    // ------------------------------------------------------------------

    private void tell(String key, Object... args) {
        if (!(target instanceof ServerPlayer sp)) return;
        // The character name is always argument 0, so the caller's arguments start at 1.
        Object[] full = new Object[args.length + 1];
        full[0] = mob.getCachedCharacterName();
        System.arraycopy(args, 0, full, 1, args.length);
        sp.sendSystemMessage(
                Component.translatable("zallabex.pour." + key, full).withStyle(ChatFormatting.GRAY));
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * Clearing the request and setting done makes canContinueAction false on the next check.
     */
    private void finish() {
        mob.setPendingAction(null);
        done = true;
    }

    private void giveUp(String reason) {
        ZallaBex.LOGGER.info("[Pour] stopped: {}", reason);
        takeBackBottle();
        finish();
    }
}
