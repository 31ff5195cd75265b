package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.entity.WhispersEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * "lie on the ground": she lies flat in a sleeping pose until the action ends.
 */
public class DrunkLieGoal extends AbstractActionGoal {
    /**
     * How long she lies there, in ticks.
     */
    public static final int LIE_TIMEOUT_TICKS = 600;

    public DrunkLieGoal(WhispersEntity mob) {
        // Holding MOVE, JUMP and LOOK keeps other goals that use those flags from running while
        // she lies.
        super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    @Override
    protected ActionVerb expectedVerb() {
        return ActionVerb.DRUNK_LIE;
    }

    @Override
    protected boolean canStartAction() {
        // She only lies down from the ground.
        return mob.onGround();
    }

    @Override
    protected boolean canContinueAction() {
        // The timeout ends the lie
        return true;
    }

    @Override
    public void start() {
        // Stopping navigation keeps her from moving along an old path while lying.
        mob.getNavigation().stop();
        mob.setPose(Pose.SLEEPING);
        ZallaBex.LOGGER.info("[DrunkLie] flopped at {}", mob.blockPosition());
    }

    @Override
    public void tick() {
        // Reassert the lying pose if something else changed it
        if (mob.getPose() != Pose.SLEEPING) {
            mob.setPose(Pose.SLEEPING);
        }
    }

    @Override
    protected void onStop() {
        // She always returns to standing, whatever pose she had before.
        mob.setPose(Pose.STANDING);
        ZallaBex.LOGGER.info("[DrunkLie] back on her feet");
    }
}
