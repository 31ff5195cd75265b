// Stand-in for Pat Pat's sound manager: the pat sound for a listener (no sound output here).
package net.lopymine.patpat.client.resourcepack;

import net.lopymine.patpat.entity.PatEntity;

import net.minecraft.world.entity.player.Player;

public final class PatPatClientSoundManager {
    private PatPatClientSoundManager() {
    }

    public static void playSound(PatEntity pat, Player listener, double volume) {
    }
}
