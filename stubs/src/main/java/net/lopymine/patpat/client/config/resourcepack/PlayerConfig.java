// Stand-in for Pat Pat's PlayerConfig: who pats (name and id); the current session is the local player.
package net.lopymine.patpat.client.config.resourcepack;

import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

public record PlayerConfig(String name, UUID uuid) {
    public static PlayerConfig of(String name, UUID uuid) {
        return new PlayerConfig(name, uuid);
    }

    @Nullable
    public static PlayerConfig currentSession() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : of(mc.player.getGameProfile().getName(), mc.player.getUUID());
    }
}
