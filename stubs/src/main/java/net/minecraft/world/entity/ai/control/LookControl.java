// Stand-in for Minecraft's LookControl: turns the mob's head toward a point it was told to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity) {
        this.setLookAt(entity.getX(), wantedY(entity), entity.getZ());
    }

    public void setLookAt(Entity entity, float deltaYaw, float deltaPitch) {
        this.setLookAt(entity.getX(), wantedY(entity), entity.getZ(), deltaYaw, deltaPitch);
    }

    public void setLookAt(double x, double y, double z) {
        this.setLookAt(x, y, z, (float) this.mob.getHeadRotSpeed(), (float) this.mob.getMaxHeadXRot());
    }

    public void setLookAt(double x, double y, double z, float deltaYaw, float deltaPitch) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = deltaYaw;
        this.xMaxRotAngle = deltaPitch;
        this.lookAtCooldown = 2;
    }

    private static double wantedY(Entity entity) {
        return entity instanceof LivingEntity ? entity.getEyeY()
                : (entity.getBoundingBox().minY + entity.getBoundingBox().maxY) / 2.0;
    }

    public void tick() {
        // Unlike Minecraft, no subclass hook can turn off this pitch reset, and the head is never
        // clamped to the body's yaw while the mob is following a path.
        this.mob.setXRot(0.0F);
        if (this.lookAtCooldown > 0) {
            --this.lookAtCooldown;
            double dx = this.wantedX - this.mob.getX();
            double dy = this.wantedY - this.mob.getEyeY();
            double dz = this.wantedZ - this.mob.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5 || Math.abs(dz) > 1.0E-5) {
                float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                this.mob.yHeadRot = rotateTowards(this.mob.yHeadRot, yaw, this.yMaxRotSpeed);
            }
            if (Math.abs(dy) > 1.0E-5 || horizontal > 1.0E-5) {
                float pitch = (float) -(Mth.atan2(dy, horizontal) * (180.0 / Math.PI));
                this.mob.setXRot(rotateTowards(this.mob.getXRot(), pitch, this.xMaxRotAngle));
            }
        } else {
            this.mob.yHeadRot = rotateTowards(this.mob.yHeadRot, this.mob.yBodyRot, 10.0F);
        }
    }

    protected float rotateTowards(float from, float to, float maxDelta) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-maxDelta, Math.min(maxDelta, delta));
    }
}
