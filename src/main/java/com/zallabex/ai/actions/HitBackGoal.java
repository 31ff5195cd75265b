package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.interaction.BonkListener;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;

import java.util.EnumSet;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Chases the player and, on reaching them, shoves them back. The chase ends when she catches
 * the player, when a fight breaks out, when it runs longer than {@link #CHASE_TICKS} ticks, or
 * when the player gets too far away; the outcome is reported as a {@code bonk_chase} event.
 */
public class HitBackGoal extends AbstractActionGoal {

	/** Timeout, in ticks, for a hit-back action. */
	public static final int HIT_BACK_TIMEOUT_TICKS = 300;

	/** How far the player may be from her while the chase is still on. */
	public static final double CHASE_LEASH = 20.0;

	/** How long she chases before giving up. */
	private static final int CHASE_TICKS = 20 * 10;
	private static final double REACH_SQ = 2.5 * 2.5;
	private static final double CHASE_SPEED = 1.08;
	private static final double SHOVE_STRENGTH = 0.35;

	/** Ticks between checks for a fight breaking out. */
	private static final int FIGHT_CHECK_GAP = 10;

	/** How long teleporting stays held after she gives up the chase. */
	private static final int TELEPORT_HOLD_TICKS = 100;

	private int chaseTicks;
	private boolean caught;
	private boolean fight;

	public HitBackGoal(WhispersEntity mob) {
		super(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	protected ActionVerb expectedVerb() {
		return ActionVerb.HIT_BACK;
	}

	@Override
	protected double maxPlayerDistance() {
		// Let the chase run out to CHASE_LEASH instead of the default distance.
		return CHASE_LEASH;
	}

	@Override
	protected boolean canStartAction() {
		return true;
	}

	@Override
	protected boolean canContinueAction() {
		// canContinueAction() is checked after tick() increments, so the chase lasts 200 ticks,
		// about 10 seconds, and stops when chaseTicks reaches 201.
		return !caught && !fight && chaseTicks <= CHASE_TICKS;
	}

	@Override
	public void start() {
		this.chaseTicks = 0;
		this.caught = false;
		this.fight = false;
		mob.setSprinting(true);
		// The path starts at once. tick() only re-paths after this path finishes.
		mob.getNavigation().moveTo(target, CHASE_SPEED);
		ZallaBex.LOGGER.info("[HitBack] chasing");
	}

	@Override
	public void tick() {
		if (target == null) return;

		chaseTicks++;
		mob.getLookControl().setLookAt(target, 30.0F, 30.0F);

		// Check for a fight before closing the gap.
		if (chaseTicks % FIGHT_CHECK_GAP == 0 && fightBrokeOut()) {
			this.fight = true;
			return;
		}

		if (mob.distanceToSqr(target) <= REACH_SQ) {
			shove();
			return;
		}
		// A new path is issued only after the previous one finishes, not every tick.
		if (mob.getNavigation().isDone()) {
			mob.getNavigation().moveTo(target, CHASE_SPEED);
		}
	}

	@Override
	protected void onStop() {
		mob.setSprinting(false);
		if (caught) return;
		if (fight) {
			ZallaBex.LOGGER.info("[HitBack] a fight broke out, letting it go");
			return;
		}
		// Any stop that is not caught, a fight, or a timeout is reported as too_far.
		String reason = chaseTicks > CHASE_TICKS ? "timed_out" : "too_far";
		ZallaBex.LOGGER.info("[HitBack] gave up: {}", reason);
		mob.holdTeleport(TELEPORT_HOLD_TICKS);
		logOutcome(mob, "lost", reason);
	}

	private void shove() {
		this.caught = true;
		mob.getNavigation().stop();
		// atan2 gives radians, converted here to degrees. Minecraft yaw 0 faces +Z, hence the
		// minus 90. Example: a target due +Z gives 90 - 90 = 0.
		float yaw = (float) (Mth.atan2(target.getZ() - mob.getZ(),
				target.getX() - mob.getX()) * (180.0 / Math.PI)) - 90.0F;
		mob.setYRot(yaw);
		mob.setYBodyRot(yaw);
		mob.swing(InteractionHand.MAIN_HAND);
		// Only a server player is shoved and logged as caught. With any other target the chase
		// still ends as caught, but no event is posted.
		if (target instanceof ServerPlayer player) {
			shovePlayer(mob, player);
			logOutcome(mob, "caught", null);
		}
		ZallaBex.LOGGER.info("[HitBack] caught, shoved");
		// The chase is over; clear the pending action so it is not run again.
		mob.setPendingAction(null);
	}

	/** Whether the player is already in a fight with her, as tracked by BonkListener. */
	private boolean fightBrokeOut() {
		return target instanceof ServerPlayer player && BonkListener.inFight(player, mob);
	}

	/**
	 * Knocks the player back away from her through the vanilla knockback call and sends the
	 * resulting motion to the player's client.
	 */
	public static void shovePlayer(WhispersEntity her, ServerPlayer player) {
		// The direction runs from the player toward her. Vanilla knockback pushes opposite the
		// given direction, so the player moves away from her.
		double dx = her.getX() - player.getX();
		double dz = her.getZ() - player.getZ();
		player.knockback(SHOVE_STRENGTH, dx, dz);
		// Player movement is driven by the client, so the new motion has to be sent to the
		// player's client to take effect.
		player.connection.send(new ClientboundSetEntityMotionPacket(player));
	}

	/** Posts the chase outcome to the brain as a {@code bonk_chase} event. */
	public static void logOutcome(WhispersEntity her, String outcome, String reason) {
		Models.EventLog log = new Models.EventLog();
		log.kind = "bonk_chase";
		log.outcome = outcome;
		log.reason = reason;
		Brain.postEventLog(her.ownerId(), log);
	}

}
