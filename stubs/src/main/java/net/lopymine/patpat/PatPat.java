// Stand-in for Pat Pat's mod entry: on the client, a use with an empty hand while sneaking, aimed at a living entity, pats it.
package net.lopymine.patpat;

import net.lopymine.patpat.client.config.resourcepack.PlayerConfig;
import net.lopymine.patpat.client.manager.PatPatClientManager;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class PatPat {
    public static final String MOD_ID = "patpat";

    public PatPat() {
        NeoForge.EVENT_BUS.addListener(InputEvent.InteractionKeyMappingTriggered.class, PatPat::onUse);
    }

    private static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!ModList.get().isLoaded(MOD_ID) || !event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND
                || mc.player == null || !mc.player.isShiftKeyDown() || !mc.player.getMainHandItem().isEmpty()
                || !(mc.crosshairPickEntity instanceof LivingEntity target)) {
            return;
        }
        PatPatClientManager.pat(target, PlayerConfig.currentSession());
        event.setSwingHand(true);
        event.setCanceled(true);
    }
}
