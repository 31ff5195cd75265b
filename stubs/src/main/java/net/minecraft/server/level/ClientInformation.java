// Stand-in for Minecraft's ClientInformation: the client settings a player joins with.
package net.minecraft.server.level;

import net.minecraft.world.entity.HumanoidArm;

public record ClientInformation(String language, int viewDistance, boolean chatColors, int modelCustomisation,
                                HumanoidArm mainHand, boolean textFilteringEnabled, boolean allowsListing) {
    public static ClientInformation createDefault() {
        // Unlike the real record, it has no chat visibility component.
        return new ClientInformation("en_us", 2, true, 0, HumanoidArm.RIGHT, false, false);
    }
}
