package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.compat.TavernCompat;
import com.zallabex.entity.WhispersEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Presses fruit into juice in a pressing tub with the agent's own two legs.
 *
 * <p>The agent tips the fruit in, steps into the middle of the tub and jumps
 * in place until a bucket's worth of juice is in it, then scoops it out with
 * a bucket, for as many rounds as the dish asks.
 */
final class TubRoutine extends CookRoutine {

    /** How long to walk in before being put in place. */
    private static final int STEP_IN_TICKS = 60;
    /** How long the juice may stay the same before pressing is given up on. */
    private static final int STALL_TICKS = 100;
    /** Within this of the centre counts as standing in the tub. */
    private static final double AT_RIM = 0.35;
    /** Beyond this of the centre the agent is no longer over the tub. */
    private static final double OVER_TUB = 0.5;
    /** Height of the tub's floor above its block. */
    private static final double TUB_FLOOR = 0.25;

    /**
     * LOOK leads to TIP or STEP_IN, or straight to DIP when a bucket's worth is already in. After
     * TIP come STEP_IN, STOMP, DIP and SCOOP, and SCOOP returns to LOOK until enough rounds are
     * done.
     */
    private enum Step { LOOK, TIP, STEP_IN, STOMP, DIP, SCOOP }
    /** LOOK runs again after every round. */
    private Step step = Step.LOOK;

    /** Fruit taken from the bag across all rounds. */
    private int taken;
    private ItemStack lifted = ItemStack.EMPTY;
    private boolean poured;

    /**
     * -1 means not walking in yet. It is set on the first STEP_IN call and reset once the agent is
     * in place.
     */
    private long stepInSince = -1;
    /**
     * -1 makes the first reading in STOMP count as a gain, so the stall clock starts fresh.
     */
    private int lastJuice;
    private long lastGain;

    TubRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
    }

    /** Fruit in the tub is not coming back out. */
    @Override
    boolean foodLeftBehind() {
        return poured;
    }

    /** The agent works from inside the tub, so it has to come close. */
    @Override
    double closeRangeSqr() {
        // A squared distance, so the agent must come within one block.
        return 1.0;
    }

    /** Fruit still in hand goes back to the bag. */
    @Override
    void abandon(@Nullable BlockEntity tub, Level level) {
        super.abandon(tub, level);
        if (!lifted.isEmpty()) {
            goal.returnToBag(lifted);
            lifted = ItemStack.EMPTY;
        }
    }

    /** Names the juice, with a count when there is more than one bucket. */
    @Override
    String doneFact(ItemStack first) {
        // For example, three buckets read as the name followed by " x3". A single bucket has no
        // count.
        String juice = first.getHoverName().getString() + (served.size() > 1 ? " x" + served.size() : "");
        return "You stomped the fruit in the pressing tub into juice and gave her the " + juice
                + ". It is in her inventory now.";
    }

    @Override
    void step(BlockEntity tub, Level level) {
        switch (step) {
            case LOOK -> look(tub);
            case TIP -> {
                goal.hold(ItemStack.EMPTY);
                String name = lifted.getHoverName().getString();
                boolean tipped = TavernCompat.tubAdd(tub, lifted);
                if (!lifted.isEmpty()) {
                    // Whatever the tub did not take goes back to the bag and
                    // off the count.
                    taken -= lifted.getCount();
                    goal.returnToBag(lifted);
                }
                lifted = ItemStack.EMPTY;
                if (!tipped) {
                    fail("the pressing tub would not take the " + name);
                    return;
                }
                poured = true;
                mob.swing(InteractionHand.MAIN_HAND);
                wait = 10;
                step = Step.STEP_IN;
            }
            case STEP_IN -> stepIn(level);
            case STOMP -> stomp(tub, level);
            case DIP -> {
                // Hold an empty bucket to scoop the juice with.
                goal.hold(new ItemStack(Items.BUCKET));
                mob.swing(InteractionHand.MAIN_HAND);
                wait = 10;
                step = Step.SCOOP;
            }
            case SCOOP -> {
                goal.hold(ItemStack.EMPTY);
                ItemStack bucket = TavernCompat.tubScoop(tub, mob) ? takeFromHand() : ItemStack.EMPTY;
                if (bucket.isEmpty()) {
                    fail("the juice would not come out of the pressing tub");
                    return;
                }
                served.add(bucket);
                // The hand shows a copy. served keeps the filled bucket itself.
                goal.hold(bucket.copy());
                // poured is set again only if LOOK tips more fruit in for another round.
                poured = false;
                wait = 10;
                // dish.rounds() counts filled buckets, one per round.
                if (served.size() >= dish.rounds()) {
                    finish();
                } else {
                    step = Step.LOOK;
                }
            }
        }
    }

    private void look(BlockEntity tub) {
        String inTheWay = TavernCompat.tubInTheWay(tub, dish.result().getItem(),
                dish.ingredients().isEmpty() ? null : dish.ingredients().get(0));
        if (inTheWay != null) {
            fail("the pressing tub already has " + inTheWay + " in it");
            return;
        }
        // Wanted fruit is the smaller of what the tub is short of and what is left of the
        // ingredient list. Short of 3 with 2 left gives 2.
        int lacks = Math.min(TavernCompat.tubShortOf(tub, dish.time()),
                dish.ingredients().size() - taken);
        if (lacks > 0) {
            lifted = goal.takeSameFromBag(dish.ingredients().get(taken), lacks);
            if (!lifted.isEmpty()) {
                taken += lifted.getCount();
                goal.hold(lifted.copy());
                wait = 5;
                step = Step.TIP;
                return;
            }
        }
        // A bucket's worth of juice is already in the tub: scoop it.
        if (TavernCompat.tubJuice(tub) >= 1000) {
            step = Step.DIP;
        } else if (TavernCompat.tubFruit(tub).isEmpty()) {
            fail("the fruit you counted on was no longer in your bag");
        } else {
            step = Step.STEP_IN;
        }
    }

    /** Walks to the centre of the tub, and is put there if walking does not get it in time. */
    private void stepIn(Level level) {
        long now = level.getGameTime();
        if (stepInSince < 0) {
            stepInSince = now;
        }
        double cx = pos.getX() + 0.5;
        double cz = pos.getZ() + 0.5;
        // In place means on the ground, within AT_RIM of the centre on both axes, and lower than
        // 0.75 above the block.
        boolean atRim = mob.onGround()
                && off(cx, cz) <= AT_RIM
                && mob.getY() < pos.getY() + 0.75;
        // Walks for up to STEP_IN_TICKS from the first STEP_IN call, then falls through to being
        // placed.
        if (!atRim && now - stepInSince <= STEP_IN_TICKS) {
            mob.getMoveControl().setWantedPosition(cx, pos.getY() + 0.25, cz, 1.0);
            return;
        }
        // Not centred yet: put it in the middle of the tub.
        if (off(cx, cz) > 0.05) {
            mob.teleportTo(cx, pos.getY() + 0.25, cz);
        }
        stepInSince = -1;
        lastJuice = -1;
        lastGain = now;
        step = Step.STOMP;
    }

    /** Jumps in place until the juice fills a bucket, the fruit runs out or pressing stalls. */
    private void stomp(BlockEntity tub, Level level) {
        long now = level.getGameTime();
        int juice = TavernCompat.tubJuice(tub);
        if (juice >= 1000) {
            step = Step.DIP;
            return;
        }
        // Any change in the juice amount, up or down, restarts the stall clock.
        if (juice != lastJuice) {
            lastJuice = juice;
            lastGain = now;
        }
        if (TavernCompat.tubFruit(tub).isEmpty()) {
            fail("the fruit ran out before the pressing tub was full, and the juice so far is still in it");
            return;
        }
        if (now - lastGain > STALL_TICKS) {
            fail("jumping in the pressing tub pressed nothing");
            return;
        }
        // Waits to land before the next jump or position check.
        if (!mob.onGround()) {
            return;
        }
        double cx = pos.getX() + 0.5;
        double cz = pos.getZ() + 0.5;
        // Out of the tub or standing up on it: step back in first.
        if (off(cx, cz) > OVER_TUB || mob.getY() >= pos.getY() + 0.75) {
            step = Step.STEP_IN;
        } else {
            mob.getJumpControl().jump();
        }
    }

    /**
     * The larger of the x and z offsets, so the bounds are a square around the centre. Offsets of
     * 0.2 and 0.4 give 0.4.
     */
    private double off(double cx, double cz) {
        return Math.max(Math.abs(mob.getX() - cx), Math.abs(mob.getZ() - cz));
    }
}
