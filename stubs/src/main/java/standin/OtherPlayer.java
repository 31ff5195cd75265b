// Stand-in for a second player's game on the same integrated server: their server player, and a client view (their screen and the payloads sent to them) swapped in while one of their lines runs.
package standin;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

final class OtherPlayer {
    final ServerPlayer serverPlayer;
    private final LocalPlayer player;
    private final List<Consumer<LocalPlayer>> inbox = new ArrayList<>();
    private Screen screen;

    OtherPlayer(Minecraft mc, ServerPlayer serverPlayer, Consumer<String> commandSink) {
        this.serverPlayer = serverPlayer;
        GameProfile profile = serverPlayer.getGameProfile();
        ClientPacketListener connection = new ClientPacketListener(mc, profile, Set.copyOf(NetworkRegistry.all().keySet()),
                Map.<UUID, net.minecraft.client.multiplayer.PlayerInfo>of(), commandSink);
        this.player = new LocalPlayer(mc, new ClientLevel(serverPlayer.level().dimension(), serverPlayer.level().registryAccess()), connection);
        player.setId(serverPlayer.getId());
    }

    // A payload for this player's client waits until their next line runs.
    void post(Consumer<LocalPlayer> handling) {
        inbox.add(handling);
    }

    // Runs an action with this player's client in place of the main one: their screen, their player; their mail first.
    void act(Minecraft mc, Runnable action) {
        LocalPlayer mainPlayer = mc.player;
        Screen mainScreen = mc.screen;
        // The client player's position is copied from the server player only when one of their
        // lines runs. In the game, by contrast, network packets keep the two in step as things
        // happen.
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        mc.player = player;
        mc.screen = screen;
        try {
            List<Consumer<LocalPlayer>> mail = List.copyOf(inbox);
            inbox.clear();
            mail.forEach(m -> m.accept(player));
            String before = describe(mc.screen);
            action.run();
            String after = describe(mc.screen);
            if (!after.equals(before) || !mail.isEmpty() && mc.screen != null) {
                System.out.println("[" + name() + " screen] " + after);
            }
        } finally {
            screen = mc.screen;
            mc.player = mainPlayer;
            mc.screen = mainScreen;
        }
    }

    String name() {
        return serverPlayer.getGameProfile().getName();
    }

    private static String describe(Screen s) {
        return s == null ? "none" : "'" + s.getTitle().getString() + "' (" + s.getClass().getSimpleName() + ")";
    }
}
