// Stand-in for Immersive Melodies' Network: the client's sender of requests to the server.
package immersive_melodies.network;

import immersive_melodies.network.c2s.NoteBroadcastRequest;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Network {
    private static ClientSender clientSender;

    private Network() {
    }

    public interface ClientSender {
        void sendToServer(Object request);
    }

    // Built at client setup: requests from the local player reach the integrated server's thread.
    public static void initClient() {
        clientSender = request -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            Minecraft mc = Minecraft.getInstance();
            if (server == null || mc.player == null) return;
            java.util.UUID who = mc.player.getUUID();
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(who);
                if (player != null && request instanceof NoteBroadcastRequest note) note.handle(player);
            });
        };
    }

    public static void sendToServer(Object request) {
        if (clientSender != null) clientSender.sendToServer(request);
    }
}
