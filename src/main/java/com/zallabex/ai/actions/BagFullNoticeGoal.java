package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.entity.WhispersEntity;

import java.util.EnumSet;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * While a bag-full notice is pending, the companion walks back to its owner and
 * delivers a chat notice once close enough (or after a timeout).
 */
public class BagFullNoticeGoal extends Goal {
    private static final double APPROACH_SPEED = 1.1;
    private static final double ARRIVE_DIST_SQR = 2.5 * 2.5;
    private static final double SEARCH_RANGE = 32.0;
    /** When not following, the notice is delivered in place only if the owner is this close. */
    private static final double STAYING_EARSHOT_SQR = 16.0 * 16.0;
    private static final int APPROACH_TIMEOUT_TICKS = 300;
    /** How long the bag-full bubble stays over the companion's head. */
    private static final int BUBBLE_HOLD_TICKS = 80;

    private final WhispersEntity mob;
    private Player target;
    private int ticksRunning;

    public BagFullNoticeGoal(WhispersEntity mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.level().isClientSide()) return false;
        if (!mob.isBagFullNoticePending()) return false;
        Player nearest = mob.ownerWithin(SEARCH_RANGE);
        if (nearest == null || !nearest.isAlive() || nearest.isSpectator()) return false;
        if (!mob.isFollowEnabled()) {
            // Not following: don't walk over, just deliver the news if the owner is in earshot.
            if (mob.distanceToSqr(nearest) <= STAYING_EARSHOT_SQR) {
                deliver(nearest);
            }
            return false;
        }
        this.target = nearest;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Follow is not rechecked, so once started the walk continues even if follow is turned
        // off. It ends when deliver clears the pending flag.
        return mob.isBagFullNoticePending() && target != null && target.isAlive()
            && !target.isSpectator() && target.level() == mob.level();
    }

    @Override
    public void start() {
        ticksRunning = 0;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        target = null;
    }

    @Override
    public void tick() {
        if (target == null) return;
        mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
        double distSqr = mob.distanceToSqr(target);
        boolean close = distSqr <= ARRIVE_DIST_SQR;
        // The counter only advances while still far away. After 300 ticks the notice is delivered
        // wherever the owner is.
        if (!close && ++ticksRunning < APPROACH_TIMEOUT_TICKS) {
            mob.getNavigation().moveTo(target, APPROACH_SPEED);
            return;
        }
        mob.getNavigation().stop();
        // deliver clears the pending flag, so canContinueToUse fails next and the goal stops.
        deliver(target);
    }

    private void deliver(Player player) {
        player.sendSystemMessage(
            Component.translatable("zallabex.notice.bag_full", mob.getCachedCharacterName())
                .withStyle(ChatFormatting.GOLD)
        );
        // Also show it over the companion's own head, for a user not watching the chat log.
        mob.showSystemBubble(Component.translatable("zallabex.notice.bag_full_bubble"), BUBBLE_HOLD_TICKS);
        mob.clearBagFullNoticePending();
        ZallaBex.LOGGER.info("[Whispers] bag-full notice delivered");
    }
}
