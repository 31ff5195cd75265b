// Stand-in for Minecraft's WalkAnimationState: limb swing position and speed from movement.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    // Speed eases 40% toward the target each tick; position advances by speed.
    public void update(float targetSpeed) {
        this.speedOld = speed;
        // The 0.4 factor and the 1.0 cap are fixed here; Minecraft's caller supplies both.
        this.speed += (Math.min(1.0F, targetSpeed) - speed) * 0.4F;
        this.position += speed;
    }

    public float speed() {
        return speed;
    }

    public float position() {
        return position;
    }
}
