// Stand-in for NeoForge's FakePlayer: a server player with no client, used by machines and mods to act as a player.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        // This stub sets no fake network handler, unlike NeoForge's FakePlayer.
        super(level.getServer(), level, name, ClientInformation.createDefault());
    }
}
