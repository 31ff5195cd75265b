package com.zallabex.ai.actions;

import com.zallabex.compat.CookeryCompat;
import com.zallabex.compat.TavernCompat;
import com.zallabex.entity.WhispersEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The cocktail shaker sequence: put the ingredients in one at a time, lift the shaker off the bar, shake it by
 * holding the use item until it is mixed, stand an empty glass on the bar, pour into it, take the glass and put
 * the shaker back where it was.
 */
final class ShakerRoutine extends CookRoutine {

    /** Ticks of holding use before a round of shaking is released. */
    private static final int SHAKE_TICKS = 91;
    /** Rounds of shaking before she gives up. */
    private static final int MAX_SHAKES = 3;
    private static final int SWING_GAP = 3;

    private enum Step { CHECK, LIFT, DROP, PICK_UP, SHAKE, GLASS, POUR, TAKE, PUT_BACK }

    private Step step = Step.CHECK;
    /**
     * Index into dish.ingredients(), advanced once per successful DROP.
     */
    private int next;                              // the next ingredient to lift
    private ItemStack lifted = ItemStack.EMPTY;

    /** True while ingredients are in the shaker. */
    private boolean filled;

    /** The shaker item while it is off the bar, and the block it was taken from. */
    private ItemStack shaker = ItemStack.EMPTY;
    private BlockState shakerBlock;

    /** True while her glass is standing on the bar awaiting pickup. */
    private boolean glassDown;

    private int shakes;
    private int sinceSwing;

    ShakerRoutine(CookGoal goal, WhispersEntity mob, CookeryCompat.Dish dish, BlockPos pos) {
        super(goal, mob, dish, pos);
    }

    // --------------------------------------------------------------------------
    //  What the rest of the goal needs to know about this station
    // --------------------------------------------------------------------------

    @Override
    boolean foodLeftBehind() { return filled; }

    /**
     * True from pickUp until putBack, while the bar spot holds no shaker block.
     */
    @Override
    boolean holdsStation() { return ! shaker.isEmpty(); }

    @Override
    String doneFact(ItemStack first) {
        // Only a served drink of this dish gets the line.
        if (! ItemStack.isSameItem(first, dish.result())) return null;
        return "You shook up " + first.getHoverName().getString()
                + " in the cocktail shaker, poured it into a glass and gave it to her. It is in her inventory now.";
    }

    @Override
    void abandon(@Nullable BlockEntity station, Level level) {
        super.abandon(station, level);
        // An ingredient lifted but not yet put in the shaker goes back to the bag.
        if (! lifted.isEmpty()) { goal.returnToBag(lifted); lifted = ItemStack.EMPTY; }
        // An empty shaker means it is still on the bar or already back, so nothing at pos needs
        // undoing.
        if (shaker.isEmpty()) return;
        mob.stopUsingItem();
        if (glassDown) {
            // Bag what the filled glass drops, then clear the block.
            glassDown = false;
            BlockState there = level.getBlockState(pos);
            // An empty glass drops nothing for her; only a filled one's drops are bagged.
            if (! there.isAir() && ! TavernCompat.isEmptyGlass(there) && level instanceof ServerLevel serverLevel) {
                for (ItemStack drop : Block.getDrops(there, serverLevel, pos, level.getBlockEntity(pos))) {
                    goal.returnToBag(drop);
                }
            }
            // Flags 35 are neighbour and client updates plus suppressed drops, so removing the
            // block adds nothing on top of getDrops.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 35);
        }
        // Return the shaker to the bar, or to her bag if the spot is taken.
        putBack(level);
    }

    // --------------------------------------------------------------------------
    //  Step
    // --------------------------------------------------------------------------

    @Override
    void step(BlockEntity station, Level level) {
        switch (step) {
            case CHECK -> {
                if (! TavernCompat.shakerIsEmpty(station)) { fail("the shaker already has something in it"); return; }
                step = Step.LIFT;
            }

            case LIFT -> {
                // next is always in range here, because DROP moves on to PICK_UP after the last
                // ingredient.
                Ingredient ingredient = dish.ingredients().get(next);
                lifted = goal.takeSameFromBag(stack -> ingredient.test(stack) && TavernCompat.fitsShaker(stack), 1);
                if (lifted.isEmpty()) { fail("a drink you counted on was no longer in your bag"); return; }
                goal.hold(lifted.copy());
                wait = 5;
                step = Step.DROP;
            }

            case DROP -> {
                goal.hold(ItemStack.EMPTY);
                String name = lifted.getHoverName().getString();
                boolean taken = TavernCompat.shakerAdd(station, lifted, mob);
                // Whatever is left in lifted after the add goes back to the bag, whether or not
                // the shaker took it.
                if (! lifted.isEmpty()) { goal.returnToBag(lifted); }
                lifted = ItemStack.EMPTY;
                // Anything dropped around her while filling (such as an emptied bottle) goes back into the bag.
                for (ItemStack bottle : goal.collectDrops(mob.getBoundingBox().inflate(1.0), stack -> true)) {
                    goal.returnToBag(bottle);
                }
                // Checked only after the leftovers are bagged, so a refusal loses no items.
                if (! taken) { fail("the shaker would not take the " + name); return; }
                filled = true;
                next++;
                mob.swing(InteractionHand.MAIN_HAND);
                wait = 5;
                step = next < dish.ingredients().size() ? Step.LIFT : Step.PICK_UP;
            }

            case PICK_UP -> pickUp(station, level);

            case SHAKE -> shake();

            case GLASS -> {
                // Mixed: stand an empty glass on the bar where the shaker was.
                if (TavernCompat.shakerMixed(shaker).isEmpty()) { fail("nothing came of the shaking"); return; }
                // The glass goes on the spot the shaker was lifted from, which air allows.
                if (! level.getBlockState(pos).canBeReplaced()) { fail("there was nowhere to stand the glass"); return; }
                level.setBlockAndUpdate(pos, TavernCompat.emptyGlass());
                level.playSound(null, pos, SoundEvents.GLASS_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);
                glassDown = true;
                mob.swing(InteractionHand.MAIN_HAND);
                wait = 10;
                step = Step.POUR;
            }

            case POUR -> {
                // Pour the shaker into the glass; a glass still empty afterwards means it did not take.
                TavernCompat.shakerPour(level, shaker, pos);
                if (TavernCompat.isEmptyGlass(level.getBlockState(pos))) { fail("the cocktail would not pour"); return; }
                mob.swing(InteractionHand.MAIN_HAND);
                wait = 10;
                step = Step.TAKE;
            }

            case TAKE -> {
                // Take the filled glass as its drops and clear the block.
                BlockState glass = level.getBlockState(pos);
                // Drops can only be worked out on a server level; anywhere else this counts as an
                // empty glass.
                List<ItemStack> drops = level instanceof ServerLevel serverLevel && ! glass.isAir()
                        ? Block.getDrops(glass, serverLevel, pos, level.getBlockEntity(pos))
                        : List.of();
                if (drops.isEmpty()) { fail("the glass came up empty"); return; }
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 35);
                glassDown = false;
                served.addAll(drops);
                wait = 5;
                step = Step.PUT_BACK;
            }

            case PUT_BACK -> {
                putBack(level);
                // served holds at least the glass drops added in TAKE, so index 0 exists.
                goal.hold(served.get(0).copy());
                filled = false;
                finish();
            }
        }
    }

    // --------------------------------------------------------------------------
    //  The shaker off the block and in the hand
    // --------------------------------------------------------------------------

    /** Break the shaker off the bar, keeping the shaker item and bagging any other drops. */
    private void pickUp(BlockEntity station, Level level) {
        BlockState state = level.getBlockState(pos);
        ItemStack taken = ItemStack.EMPTY;
        if (level instanceof ServerLevel serverLevel) {
            for (ItemStack drop : Block.getDrops(state, serverLevel, pos, station)) {
                // Only the first shaker item is kept; any other drop, a second shaker included, is
                // bagged.
                if (taken.isEmpty() && TavernCompat.isShakerItem(drop)) taken = drop;
                else goal.returnToBag(drop);
            }
        }
        if (taken.isEmpty()) { fail("the shaker would not come off the bar"); return; }
        // The exact state is kept so putBack restores the same block, properties and all.
        shakerBlock = state;
        shaker = taken;
        // Drops are suppressed because getDrops above already handed them out.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 35);
        level.playSound(null, pos, SoundEvents.LANTERN_BREAK, SoundSource.BLOCKS, 1.0F, 1.0F);
        goal.hold(shaker);
        wait = 10;
        step = Step.SHAKE;
    }

    /**
     * Shake it by holding the use item: once a round ends, move on to the glass if the cocktail is mixed, or
     * start another round, giving up after {@link #MAX_SHAKES}.
     */
    private void shake() {
        // Not using the item is true both before the first round and on the tick after a release,
        // so the result is checked between rounds.
        if (! mob.isUsingItem()) {
            // Not yet shaking, or that round has ended: check the result, then begin a fresh round.
            if (! TavernCompat.shakerMixed(shaker).isEmpty()) { wait = 10; step = Step.GLASS; return; }
            // shakes 1 to 3 each start a round; the fourth attempt fails.
            if (++shakes > MAX_SHAKES) { fail("you could not keep hold of the shaker"); return; }
            goal.hold(shaker);
            mob.startUsingItem(InteractionHand.MAIN_HAND);
            return;
        }
        // Released after 91 ticks held; the mix is checked on the next tick.
        if (mob.getTicksUsingItem() >= SHAKE_TICKS) { mob.releaseUsingItem(); return; }
        if (++sinceSwing >= SWING_GAP) { sinceSwing = 0; mob.swing(InteractionHand.MAIN_HAND); }
    }

    /** The shaker back where it was found, or into her bag if the spot is taken; empties her hand either way. */
    private void putBack(Level level) {
        if (shaker.isEmpty()) return;
        ItemStack held = shaker;
        shaker = ItemStack.EMPTY;
        goal.hold(ItemStack.EMPTY);
        // Something now at the spot means the shaker goes into the bag instead.
        if (! level.getBlockState(pos).canBeReplaced()) {
            goal.returnToBag(held);
            return;
        }
        level.setBlockAndUpdate(pos, shakerBlock);
        // Runs the block's own placement callback with the held shaker item, as a placed item
        // would.
        shakerBlock.getBlock().setPlacedBy(level, pos, shakerBlock, mob, held);
        level.playSound(null, pos, SoundEvents.LANTERN_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);
    }
}
