// Stand-in for Minecraft's FoodProperties: nutrition, saturation and eat effects of a food item.
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Unlike Minecraft's record, it has no item that eating converts the food into.
 */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds,
                             List<PossibleEffect> effects) {
    public int eatDurationTicks() {
        return (int) (eatSeconds * 20.0F);
    }

    public record PossibleEffect(Supplier<MobEffectInstance> effectSupplier, float probability) {
        public MobEffectInstance effect() {
            return new MobEffectInstance(effectSupplier.get());
        }
    }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private float eatSeconds = 1.6F;
        private final List<PossibleEffect> effects = new ArrayList<>();

        public Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder saturationModifier(float modifier) {
            this.saturationModifier = modifier;
            return this;
        }

        public Builder alwaysEdible() {
            this.canAlwaysEat = true;
            return this;
        }

        public Builder effect(Supplier<MobEffectInstance> effect, float probability) {
            effects.add(new PossibleEffect(effect, probability));
            return this;
        }

        // Saturation is nutrition * modifier * 2, as the hunger bar counts half-shanks.
        public FoodProperties build() {
            return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, canAlwaysEat, eatSeconds, List.copyOf(effects));
        }
    }
}
