/*
 * Runs a fishing job for the companion: if a fishing rod is in inventory it picks the nearest open
 * water surface with a shore near target, walks there, draws the rod and then waits. After
 * arriving, each tick counts fishing time, plays a splash every 140 ticks and, at a random tick,
 * puts a rolled fish into inventory. The run ends after five catches, a full inventory or an
 * unreachable spot, and onStop returns the saved main-hand item and posts one event.
 * canStartAction must run first because it sets waterTarget, which tick reads.
 */
package com.zallabex.ai.actions;

import com.zallabex.ai.ActionVerb;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.gifting.GiftHandler;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.Path;

/**
 * FISH — navigate to the water surface, draw a fishing rod, wait in place, and
 * catch fish directly into inventory.
 */
public class FishGoal extends AbstractActionGoal {

    /**
     * Water is searched in 17 by 17 columns and 7 layers around target's block.
     */
    private static final int SCAN_RADIUS = 8;
    /**
     * Squared, so arriving means within 3 blocks of the water block's center.
     */
    private static final double APPROACH_DIST_SQR = 9.0;
    private static final double MOVE_SPEED = 1.0;
    /**
     * Together with MAX_FISH_TICKS this makes each catch come 200 to 599 fishing ticks after the
     * previous one.
     */
    private static final int MIN_FISH_TICKS = 200;
    private static final int MAX_FISH_TICKS = 600;
    private static final int MAX_CATCHES = 5;
    private static final int SWING_INTERVAL = 140;

    private BlockPos waterTarget;
    private boolean arrived;
    private int fishingTicks;
    private int nextCatchTick;
    private int totalCaught;
    /**
     * Set when a catch cannot be stored; it makes onStop post the inventory-full event instead of
     * the normal one.
     */
    private boolean stoppedBecauseFull;
    private final List<String> caughtItems = new ArrayList<>();
    /**
     * Holds a copy of what the mob held before the rod was drawn; onStop puts it back and then
     * resets this field.
     */
    private ItemStack savedMainhand = ItemStack.EMPTY;

    public FishGoal(WhispersEntity mob) {
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.FISH;
    }

    @Override
    protected double maxPlayerDistance() {
        return 32.0;
    }

    @Override
    protected boolean canStartAction() {
        // With no rod, each check posts a fish_no_rod event and clears the pending action instead
        // of waiting.
        if (!hasFishingRod()) {
            var log = new Models.EventLog();
            log.kind = "fish_no_rod";
            Brain.postEventLog(mob.ownerId(), log);
            mob.setPendingAction(null);
            return false;
        }
        waterTarget = findWaterSurface();
        return waterTarget != null;
    }

    @Override
    protected boolean canContinueAction() {
        return totalCaught < MAX_CATCHES;
    }

    @Override
    public void start() {
        arrived = false;
        fishingTicks = 0;
        totalCaught = 0;
        stoppedBecauseFull = false;
        caughtItems.clear();
        // The rod is drawn before the first catch tick is rolled, and the roll counts from
        // fishingTicks 0, so the first catch comes 200 to 599 ticks after arriving.
        drawFishingRod();
        rollNextCatchTick();
    }

    @Override
    protected void onStop() {
        mob.setItemSlot(EquipmentSlot.MAINHAND, savedMainhand);
        savedMainhand = ItemStack.EMPTY;
        mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
            SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.NEUTRAL, 1.0f, 1.0f);

        // An inventory-full stop always posts its own event, even with zero catches, and skips the
        // normal fish_resolved event.
        if (stoppedBecauseFull) {
            var log = new Models.EventLog();
            log.kind = "fish_inventory_full";
            log.itemsFished = totalCaught;
            log.fishItems = caughtItems.toArray(new String[0]);
            Brain.postEventLog(mob.ownerId(), log);
            return;
        }

        if (totalCaught <= 0) return;
        var log = new Models.EventLog();
        log.kind = "fish_resolved";
        log.itemsFished = totalCaught;
        log.fishItems = caughtItems.toArray(new String[0]);
        Brain.postEventLog(mob.ownerId(), log);
    }

    @Override
    public void tick() {
        if (target == null) return;

        // Until arrival, each tick only checks distance and walking; the throw sound, splash and
        // particles play once, on the tick the mob arrives.
        if (!arrived) {
            double dx = waterTarget.getX() + 0.5 - mob.getX();
            double dy = waterTarget.getY() + 0.5 - mob.getY();
            double dz = waterTarget.getZ() + 0.5 - mob.getZ();
            if (dx * dx + dy * dy + dz * dz <= APPROACH_DIST_SQR) {
                arrived = true;
                mob.getNavigation().stop();
                mob.swing(InteractionHand.MAIN_HAND);
                mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                    SoundEvents.FISHING_BOBBER_THROW, SoundSource.NEUTRAL, 1.0f, 1.0f);
                mob.level().playSound(null, waterTarget.getX() + 0.5, waterTarget.getY() + 1.0, waterTarget.getZ() + 0.5,
                    SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL, 0.6f, 1.0f);
                spawnWaterParticles(8, 0.4);
            } else {
                if (mob.getNavigation().isDone()) {
                    Path path = mob.getNavigation().createPath(waterTarget, 1);
                    // Unlike FarmGoal, an unreachable water spot ends the job by clearing the
                    // pending action rather than picking a new target.
                    if (path == null || !mob.getNavigation().moveTo(path, MOVE_SPEED)) {
                        mob.setPendingAction(null);
                        return;
                    }
                }
                return;
            }
        }

        mob.getLookControl().setLookAt(
            waterTarget.getX() + 0.5,
            waterTarget.getY() + 0.5,
            waterTarget.getZ() + 0.5
        );

        // Tested before the increment, so the splash plays at 140, 280, 420 ticks and so on, never
        // at tick 0.
        if (fishingTicks > 0 && fishingTicks % SWING_INTERVAL == 0) {
            mob.swing(InteractionHand.MAIN_HAND);
            mob.level().playSound(null, waterTarget.getX() + 0.5, waterTarget.getY() + 1.0, waterTarget.getZ() + 0.5,
                SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL, 0.4f, 1.2f);
            spawnWaterParticles(6, 0.3);
        }

        // Counts only after arrival, so walking time never moves a catch earlier.
        fishingTicks++;
        if (fishingTicks >= nextCatchTick) {
            ItemStack caught = rollFishingLoot();
            if (!caught.isEmpty()) {
                // A catch that does not fit ends the job at once, and it is not added to
                // totalCaught or caughtItems.
                if (!insertIntoInventory(caught)) {
                    stoppedBecauseFull = true;
                    mob.setPendingAction(null);
                    return;
                }
                totalCaught++;
                String itemPath = BuiltInRegistries.ITEM.getKey(caught.getItem()).getPath();
                caughtItems.add(itemPath);
                mob.swing(InteractionHand.MAIN_HAND);
                mob.level().playSound(null, waterTarget.getX() + 0.5, waterTarget.getY() + 0.9, waterTarget.getZ() + 0.5,
                    SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL, 1.0f, 1.0f);
                spawnWaterParticles(10, 0.4);
            }
            // After the fifth catch the pending action is cleared and no new catch tick is rolled.
            if (totalCaught >= MAX_CATCHES) {
                mob.setPendingAction(null);
                return;
            }
            rollNextCatchTick();
        }
    }

    private void rollNextCatchTick() {
        RandomSource random = mob.getRandom();
        // nextInt(400) gives 0 to 399, so at fishingTicks 250 the next catch falls between tick
        // 450 and 849.
        nextCatchTick = fishingTicks + MIN_FISH_TICKS + random.nextInt(MAX_FISH_TICKS - MIN_FISH_TICKS);
    }

    private ItemStack rollFishingLoot() {
        // Rolls 0 to 59 give cod (60%), 60 to 84 salmon (25%), 85 to 97 pufferfish (13%) and 98 to
        // 99 tropical fish (2%).
        int roll = mob.getRandom().nextInt(100);
        if (roll < 60) return new ItemStack(Items.COD);
        if (roll < 85) return new ItemStack(Items.SALMON);
        if (roll < 98) return new ItemStack(Items.PUFFERFISH);
        return new ItemStack(Items.TROPICAL_FISH);
    }

    private boolean hasFishingRod() {
        MinecraftServer server = mob.level().getServer();
        if (server == null) return false;
        CompanionInventory inv = CompanionData.of(mob).getInventory();
        // Searches slots 4 through 40, one more slot than the catch insertion range, which starts
        // at 5.
        for (int i = 4; i < 41; i++) {
            if (inv.getStackInSlot(i).is(Items.FISHING_ROD)) return true;
        }
        return false;
    }

    private void drawFishingRod() {
        // The copy is taken before the server check, so onStop can restore it even when no rod is
        // drawn.
        savedMainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        MinecraftServer server = mob.level().getServer();
        if (server == null) return;
        CompanionInventory inv = CompanionData.of(mob).getInventory();
        for (int i = 4; i < 41; i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (stack.is(Items.FISHING_ROD)) {
                mob.drawToMainHand(stack);
                return;
            }
        }
    }

    private void spawnWaterParticles(int count, double spread) {
        if (waterTarget == null || !(mob.level() instanceof ServerLevel serverLevel)) return;
        serverLevel.sendParticles(ParticleTypes.SPLASH, waterTarget.getX() + 0.5, waterTarget.getY() + 1.05, waterTarget.getZ() + 0.5,
            count, spread, 0.1, spread, 0.02);
    }

    private boolean insertIntoInventory(ItemStack stack) {
        MinecraftServer server = mob.level().getServer();
        if (server == null) return false;
        CompanionInventory inv = CompanionData.of(mob).getInventory();
        // A one-count copy is kept because stack is reassigned to whatever is left after each
        // insert.
        ItemStack kind = stack.copyWithCount(1);
        int before = stack.getCount();
        for (int slot = 5; slot < 41; slot++) {
            // Each insert result is treated as the part left over, which the next slot then tries,
            // from slot 5 to 40 in order.
            stack = inv.insertItem(slot, stack, false);
            if (stack.isEmpty()) break;
        }
        // Records only the amount actually stored, e.g. 1 for a stored fish, 0 when every slot
        // refused it.
        GiftHandler.recordSelfAcquired(inv, kind, before - stack.getCount());
        return stack.isEmpty();
    }

    private BlockPos findWaterSurface() {
        if (target == null) return null;
        // Positions are taken around target, but the best one is chosen by the mob's own squared
        // distance to the block center.
        BlockPos center = target.blockPosition();
        Level level = mob.level();
        BlockPos best = null;
        double bestDistSqr = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
            for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                for (int dy = -3; dy <= 3; dy++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    // A spot qualifies only if it holds water, has air above it to cast into, and
                    // borders ground to stand on.
                    if (!level.getBlockState(cursor).getFluidState().is(Fluids.WATER)) continue;
                    if (!level.getBlockState(cursor.above()).isAir()) continue;
                    if (!hasShore(level, cursor)) continue;
                    double d = mob.distanceToSqr(cursor.getX() + 0.5, cursor.getY() + 0.5, cursor.getZ() + 0.5);
                    if (d < bestDistSqr) {
                        bestDistSqr = d;
                        best = cursor.immutable();
                    }
                }
            }
        }
        return best;
    }

    /** Whether the water block borders standable, non-fluid ground. */
    private static boolean hasShore(Level level, BlockPos water) {
        // Each of the four horizontal neighbors is tried; a neighbor holding any fluid is skipped.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = water.relative(dir);
            BlockState sideState = level.getBlockState(side);
            if (!sideState.getFluidState().isEmpty()) continue;
            // A solid neighbor with air above it is a standing spot, e.g. grass next to the pond.
            if (!sideState.isAir() && level.getBlockState(side.above()).isAir()) return true;
            if (sideState.isAir()) {
                BlockState below = level.getBlockState(side.below());
                // An air neighbor also counts if the block below it is solid and not fluid, so the
                // mob can stand in that gap.
                if (!below.isAir() && below.getFluidState().isEmpty()) return true;
            }
        }
        return false;
    }
}
