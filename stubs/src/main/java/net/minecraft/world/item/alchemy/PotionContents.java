// Stand-in for Minecraft's PotionContents: a potion, a custom colour and extra effects on a stack.
package net.minecraft.world.item.alchemy;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor,
                             List<MobEffectInstance> customEffects) {
    private static final int BASE_POTION_COLOR = -13083194;

    public static int getColor(Holder<Potion> potion) {
        return getColor(potion.value().getEffects());
    }

    // Effect colours averaged, each weighted by its amplifier + 1; no effects gives the water colour.
    public static int getColor(Iterable<MobEffectInstance> effects) {
        int r = 0;
        int g = 0;
        int b = 0;
        int weight = 0;
        // Unlike the game, which leaves out effects whose particles are hidden, every effect
        // counts here.
        for (MobEffectInstance effect : effects) {
            int color = effect.getEffect().value().getColor();
            int w = effect.getAmplifier() + 1;
            r += w * (color >> 16 & 255);
            g += w * (color >> 8 & 255);
            b += w * (color & 255);
            weight += w;
        }
        if (weight == 0) return BASE_POTION_COLOR;
        return 0xFF000000 | (r / weight) << 16 | (g / weight) << 8 | (b / weight);
    }
}
