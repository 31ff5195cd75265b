package com.zallabex.interaction;

import com.zallabex.compat.MelodiesCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.music.CompanionMusic;
import com.zallabex.presence.CompanionRoster;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Cancels every entity interaction with a companion at HIGHEST priority and routes it to her own
 *  interact instead. Since the event is cancelled, the result has to be handed back explicitly.
 */
public final class CompanionInteractGuard {

    private CompanionInteractGuard() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof WhispersEntity companion)) return;
        // Cancelled first so no other handler acts on her. Every path below must then set a
        // result.
        event.setCanceled(true);

        Player player = event.getEntity();
        // While she holds an instrument, a right-click stops her music, unless the player is a
        // stranger she refuses.
        if (MelodiesCompat.holdsInstrument(companion)) {
            if (player instanceof ServerPlayer sp
                    && !CompanionRoster.refuseStranger(companion, sp, "stop the music of")) {
                CompanionMusic.stop(companion);
            }
            // SUCCESS even when the stranger is refused or the player is not a ServerPlayer, so
            // the click is always consumed.
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        ItemStack held = player.getItemInHand(event.getHand());
        // Captured before interact so a creative shrink can be undone.
        int countBefore = held.getCount();
        InteractionResult result = companion.interact(player, event.getHand());
        // In creative the held stack must not shrink: put back whatever interact took from it.
        if (result.consumesAction()
                && player.getAbilities().instabuild
                && held == player.getItemInHand(event.getHand())
                && held.getCount() < countBefore) {
            // Restored only if the hand still holds the same stack object. A stack swapped in by
            // interact is left alone.
            held.setCount(countBefore);
        }
        event.setCancellationResult(result);
    }
}
