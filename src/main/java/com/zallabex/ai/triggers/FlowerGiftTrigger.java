/*
 * A proactive trigger that offers a flower-gift moment, plus the action that carries it out.
 * shouldFire keeps two clocks per player in static maps: a short scan throttle and a long gift
 * cooldown. It fires only when a small flower lies in range. executePickFlower then finds the
 * nearest flower again, breaks it without drops and hands the item to the owner, or puts it in her
 * bag when the owner is not in the level. The maps are shared by all companions; forget clears one
 * player and resetSession clears everyone.
 */
package com.zallabex.ai.triggers;

import com.zallabex.Config;
import com.zallabex.ZallaBex;
import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.Models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Now and then, when a flower grows near the player, she picks it and gives it to them. The fire
 * carries triggerType "flower_gift"; WorldEventListener picks the flower through
 * {@link #executePickFlower} before the request goes out. The PICK_FLOWER verb does the same at
 * once through {@link #scanAndPick}.
 */
public final class FlowerGiftTrigger implements ProactiveTrigger {

    /** Flowers are looked for this far from the player, horizontally. */
    private static final int SCAN_RADIUS_H = 6;
    /** And this far up and down. */
    private static final int SCAN_RADIUS_V = 2;
    private static final long SCAN_COOLDOWN_TICKS = 10 * 20L;        // re-scan every 10 s
    private static final long FIRE_COOLDOWN_TICKS = 20 * 60 * 20L;   // 20 min between gifts per player

    /** Last scan tick per player. */
    private static final Map<UUID, Long> LAST_SCAN = new HashMap<>();
    /** Tick of the last gift per player. */
    private static final Map<UUID, Long> LAST_FIRE = new HashMap<>();

    @Override
    public @Nullable Fire shouldFire(ServerPlayer player, WhispersEntity whispers, Models.Environment env, long now) {
        if (!Config.FLOWER_GIFT_ENABLED.get()) return null;

        UUID uuid = player.getUUID();
        // The default of Long.MIN_VALUE / 2 keeps now minus it from overflowing, so a player never
        // seen before passes both checks; with MIN_VALUE itself the difference would wrap to a
        // negative number and never pass.
        if (now - LAST_SCAN.getOrDefault(uuid, Long.MIN_VALUE / 2) < SCAN_COOLDOWN_TICKS) return null;
        // The scan time is stored before the gift cooldown is checked, so during the 20-minute
        // cooldown a player is still checked at most once every 200 ticks.
        LAST_SCAN.put(uuid, now);
        if (now - LAST_FIRE.getOrDefault(uuid, Long.MIN_VALUE / 2) < FIRE_COOLDOWN_TICKS) return null;

        // Here a flower only decides whether to fire. executePickFlower searches again when it
        // runs, so the flower it picks may be a different one, or none.
        if (findFlower(player.serverLevel(), player.blockPosition()) == null) return null;
        // The gift cooldown starts only when the trigger actually fires; a scan that finds no
        // flower leaves it as it was.
        LAST_FIRE.put(uuid, now);
        ZallaBex.LOGGER.info("[FlowerGift] fire player={}", player.getGameProfile().getName());
        return new Fire("flower_gift",
                "You noticed a flower growing nearby, picked it and gave it to the player.",
                /* actionHint */ null,
                /* emergency  */ false);
    }

    @Override
    public void forget(UUID playerId) {
        LAST_SCAN.remove(playerId);
        LAST_FIRE.remove(playerId);
    }

    /** Full session reset of all per-player state. */
    public static void resetSession() {
        LAST_SCAN.clear();
        LAST_FIRE.clear();
    }

    /** The PICK_FLOWER verb: picks a flower near her owner (or near her) and gives it to the owner. */
    public static void scanAndPick(ServerLevel level, WhispersEntity whispers) {
        executePickFlower(whispers.ownerId(), level, whispers);
    }

    /** Picks a flower near the owner and gives it to them; without one nearby nothing happens. */
    public static void executePickFlower(UUID ownerId, ServerLevel level, WhispersEntity whispers) {
        // With a null owner id, or an owner not in this level, owner stays null and the search
        // centres on her instead.
        Player owner = ownerId != null ? level.getPlayerByUUID(ownerId) : null;
        Entity centre = owner != null ? owner : whispers;
        BlockPos flower = findFlower(level, centre.blockPosition());
        if (flower == null) {
            ZallaBex.LOGGER.info("[FlowerGift] no flower near {}", centre.blockPosition());
            return;
        }
        // The item is taken from the block state before the block is destroyed. destroyBlock with
        // false drops nothing, so this stack is the only item that comes from the flower.
        ItemStack stack = new ItemStack(level.getBlockState(flower).getBlock().asItem());
        whispers.getLookControl().setLookAt(flower.getX() + 0.5, flower.getY() + 0.5, flower.getZ() + 0.5);
        level.destroyBlock(flower, false);
        whispers.swing(InteractionHand.MAIN_HAND);
        ZallaBex.LOGGER.info("[FlowerGift] picked {} at {}", stack.getHoverName().getString(), flower);
        if (owner == null) {
            // No owner in this level: the flower goes into her bag instead.
            CompanionData data = CompanionData.of(whispers);
            ItemStack rest = stack;
            // Slots 5 to 40 are tried in order; insertItem returns the part that did not fit, and
            // that remainder goes on to the next slot until nothing is left.
            for (int slot = 5; slot < 41 && !rest.isEmpty(); slot++) {
                rest = data.getInventory().insertItem(slot, rest, false);
            }
            // Marked once after the loop, whichever slots took the item.
            data.markInventoryDirty();
            return;
        }
        // Dropped at the owner's feet with no pickup delay, as a handover does.
        ItemEntity drop = new ItemEntity(level, owner.getX(), owner.getY() + 0.25, owner.getZ(), stack.copy());
        // A small upward push of 0.1 with no sideways movement, so the item stays at the owner's
        // feet.
        drop.setDeltaMovement(0.0, 0.1, 0.0);
        drop.setNoPickUpDelay();
        // The tag string marks this entity as a drop from the companion, as distinct from other
        // dropped items.
        drop.addTag("koamc_companion_drop");
        level.addFreshEntity(drop);
        owner.sendSystemMessage(Component.translatable("zallabex.action.gave_item",
                whispers.getCachedCharacterName(), stack.getHoverName()).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** The nearest small flower around {@code centre}, or null. */
    private static @Nullable BlockPos findFlower(ServerLevel level, BlockPos centre) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Scans a 13 by 5 by 13 box, 845 blocks, around centre. Only a strictly smaller squared
        // distance replaces best, so on a tie the first position found wins.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-SCAN_RADIUS_H, -SCAN_RADIUS_V, -SCAN_RADIUS_H),
                centre.offset(SCAN_RADIUS_H, SCAN_RADIUS_V, SCAN_RADIUS_H))) {
            if (!level.getBlockState(pos).is(BlockTags.SMALL_FLOWERS)) continue;
            double d = pos.distSqr(centre);
            if (d < bestDist) {
                bestDist = d;
                // betweenClosed reuses one mutable position as it iterates, so a match must be
                // copied with immutable before the loop moves it on.
                best = pos.immutable();
            }
        }
        return best;
    }
}
