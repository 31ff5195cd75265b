// Stand-in for the player's hands on an Immersive Melodies instrument: picking a melody on its screen (!melody) and free play on its keys (!notes).
package standin;

import immersive_melodies.item.InstrumentItem;
import immersive_melodies.network.Network;
import immersive_melodies.network.c2s.NoteBroadcastRequest;
import immersive_melodies.resources.MelodyDescriptor;
import immersive_melodies.resources.ServerMelodyManager;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Finds the instrument in the player's hands and, instead of going through the instrument's screen
 * or keys, either calls its play method with a melody matched by id or name in the server's melody
 * index (the last match wins), or sends note-on and note-off requests with game ticks between
 * them.
 */
final class MelodyConsole {
    private MelodyConsole() {
    }

    // !melody <id|name|stop>: the melody picked on the held instrument's screen starts (or the playing stops).
    static void melody(Game game, String what) {
        ItemStack held = heldInstrument(game.player());
        if (what.equals("stop")) {
            held.set(InstrumentItem.PLAYING, false);
            System.out.println("[melody] stopped");
            return;
        }
        ResourceLocation found = null;
        for (Map.Entry<ResourceLocation, MelodyDescriptor> e : ServerMelodyManager.getIndex().getMelodies().entrySet()) {
            if (e.getKey().toString().equals(what) || e.getValue().getName().equalsIgnoreCase(what)) found = e.getKey();
        }
        if (found == null) throw new IllegalArgumentException("no melody '" + what + "' on the instrument's list");
        ((InstrumentItem) held.getItem()).play(held, found, game.level(), game.player());
        System.out.println("[melody] playing " + found);
    }

    // !notes <pitch...>: each key pressed for 250 ms, 50 ms apart, at game speed.
    static void notes(Game game, String[] a) {
        heldInstrument(game.player());
        if (a.length < 2) throw new IllegalArgumentException("usage: !notes <pitch...>");
        for (int i = 1; i < a.length; i++) {
            int pitch;
            try {
                pitch = Integer.parseInt(a[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a pitch: " + a[i]);
            }
            Network.sendToServer(new NoteBroadcastRequest(pitch, 100));
            game.tickPaced(5);
            Network.sendToServer(new NoteBroadcastRequest(pitch, 0));
            game.tickPaced(1);
        }
    }

    private static ItemStack heldInstrument(ServerPlayer player) {
        for (ItemStack stack : player.getHandSlots()) {
            if (stack.getItem() instanceof InstrumentItem) return stack;
        }
        throw new IllegalArgumentException("no instrument in hand (!hold immersive_melodies:lute)");
    }
}
