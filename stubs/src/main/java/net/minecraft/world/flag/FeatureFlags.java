// Stand-in for Minecraft's FeatureFlags: the vanilla feature flag set.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(Set.of("vanilla"));

    private FeatureFlags() {
    }
}
