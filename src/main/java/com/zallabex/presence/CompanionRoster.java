package com.zallabex.presence;

import com.zallabex.ZallaBex;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Brain;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Gatekeeper for actions only a companion's owner may take.
 */
public final class CompanionRoster {

    /** How long her refusal shows above her head, in ticks. */
    private static final int REFUSE_BUBBLE_TICKS = 60;

    private CompanionRoster() {}

    /**
     * Turn away anyone who is not her owner.
     *
     * @param her   the companion being touched
     * @param who   the player reaching for her
     * @param what  the refused action, as written into the log
     * @return      true when she refused, and the caller must do nothing more
     */
    public static boolean refuseStranger(WhispersEntity her, ServerPlayer who, String what) {
        // The owner gets false and the caller carries on. Anyone else is refused twice with the
        // same key: once above her head and once in chat.
        if (her.isOwner(who)) return false;

        // 60 ticks is 3 seconds at the normal 20 ticks per second.
        her.showSystemBubble(Component.translatable("zallabex.party.owner_only"),
            REFUSE_BUBBLE_TICKS);
        who.sendSystemMessage(Component.translatable("zallabex.party.owner_only")
            .withStyle(ChatFormatting.GRAY));

        ZallaBex.LOGGER.info("[Party] {} tried to {} {}'s companion; refused",
            who.getGameProfile().getName(), what, Brain.ownerName(her.ownerId()));
        return true;
    }
}
