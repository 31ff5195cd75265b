// Stand-in for Minecraft's MoveControl: turns the mob toward a wanted position and sets its walking speed for this tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    // A wanted position lasts one tick; with none set the mob stops walking.
    public void tick() {
        // Unlike Minecraft, there is no strafing and no waiting state after a jump, and the jump
        // test below checks only height and nearness, not the shape of the block ahead.
        if (!this.hasWanted) {
            this.mob.setZza(0.0F);
            return;
        }
        this.hasWanted = false;
        double dx = this.wantedX - this.mob.getX();
        double dy = this.wantedY - this.mob.getY();
        double dz = this.wantedZ - this.mob.getZ();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
            this.mob.setZza(0.0F);
            return;
        }
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        this.mob.setYRot(this.rotlerp(this.mob.getYRot(), yaw, 90.0F));
        float speed = (float) (this.speedModifier * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        this.mob.setSpeed(speed);
        this.mob.setZza(speed);
        double width = Math.max(1.0F, this.mob.getBbWidth());
        if (dy > this.mob.maxUpStep() && dx * dx + dz * dz < width * width) {
            this.mob.getJumpControl().jump();
        }
    }

    protected float rotlerp(float from, float to, float maxStep) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-maxStep, Math.min(maxStep, delta));
    }
}
