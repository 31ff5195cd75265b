// Stand-in for Immersive Melodies' NoteBroadcastRequest: a note the player pressed (velocity 0: released), sent to the server for the others to hear.
package immersive_melodies.network.c2s;

import immersive_melodies.item.InstrumentItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public record NoteBroadcastRequest(int tone, int velocity) {
    // On the server: the note sounds from the player's instrument.
    public void handle(ServerPlayer player) {
        if (velocity <= 0) return;
        for (ItemStack stack : player.getHandSlots()) {
            if (stack.getItem() instanceof InstrumentItem) {
                System.out.println("[sound] " + player.getName().getString() + "'s "
                        + BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath() + ": " + InstrumentItem.noteName(tone));
                return;
            }
        }
    }
}
