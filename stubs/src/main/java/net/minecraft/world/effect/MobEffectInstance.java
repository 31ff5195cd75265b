// Stand-in for Minecraft's MobEffectInstance: an effect with duration and amplifier on an entity.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getAmplifier() {
        return amplifier;
    }

    // A stronger amplifier replaces; the same amplifier keeps the longer duration.
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // No weaker effect is kept hidden here, unlike Minecraft's.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && other.duration > duration) {
            duration = other.duration;
            changed = true;
        }
        return changed;
    }

    // Counts down one tick; false once it has run out.
    public boolean tick() {
        // Only counts down: nothing is applied, and -1 ends at once, where Minecraft treats it as
        // infinite.
        if (duration > 0) {
            duration--;
        }
        return duration > 0;
    }

    @Override
    public String toString() {
        return effect.getRegisteredName() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
