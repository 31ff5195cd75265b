// Stand-in for Minecraft's FeatureFlagSet: a set of enabled feature flag names.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagSet {
    /**
     * Flag names as strings, where Minecraft's set is a bit mask.
     */
    private final Set<String> flags;

    FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    @Override
    public String toString() {
        return "FeatureFlagSet" + flags;
    }
}
