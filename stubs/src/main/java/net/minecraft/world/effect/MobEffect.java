// Stand-in for Minecraft's MobEffect: a status effect kind; healing/harming apply at once.
package net.minecraft.world.effect;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final int instantHeal;

    protected MobEffect(MobEffectCategory category, int color) {
        this(category, color, 0);
    }

    // instantHeal: +1 heals at once (instant health), -1 harms at once (instant damage), 0 lasts over time.
    MobEffect(MobEffectCategory category, int color, int instantHeal) {
        this.category = category;
        this.color = color;
        this.instantHeal = instantHeal;
    }

    public int getColor() {
        return color;
    }

    // Instant health heals 4 << amplifier (scaled by strength); instant damage hurts 6 << amplifier. Undead swap the two.
    public void applyInstantenousEffect(@Nullable Entity source, @Nullable Entity indirectSource, LivingEntity target,
                                        int amplifier, double strength) {
        if (instantHeal == 0) {
            return;
        }
        boolean heal = (instantHeal > 0) != target.isInvertedHealAndHarm();
        if (heal) {
            // Amounts are not rounded to whole points, unlike Minecraft's heal-or-harm effect.
            target.heal((float) Math.max(4 << amplifier, 0) * (float) strength);
        } else {
            float amount = (float) (strength * (double) (6 << amplifier));
            target.hurt(source == null ? target.damageSources().magic()
                    : target.damageSources().indirectMagic(source, indirectSource), amount);
        }
    }
}
