package com.zallabex.client.hub;

import com.zallabex.Config;
import com.zallabex.net.packets.GestureAnswerPayload;
import com.zallabex.net.packets.GestureAskPayload;
import com.zallabex.net.packets.GestureKind;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Invitation popup for a gesture proposed by another player. Accept/decline is sent to
 * the server; closing with Esc counts as a decline, and the "mute" button also turns
 * gesture invites off in the config. The popup closes itself without a reply once its
 * countdown runs out.
 */
public class GestureAskScreen extends Screen {

    private static final int PANEL_WIDTH = 220;
    private static final int BUTTON_WIDTH = 96;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;
    private static final int ROW_GAP = 6;
    private static final int PAD = 12;
    private static final int LINE_H = 12;

    private static final int COLOR_BG = -434496992;
    private static final int COLOR_FRAME = -11908523;
    private static final int COLOR_LABEL = -1710614;
    private static final int COLOR_DIM = -7434605;

    /**
     * An invite held back because another screen was open; replayed once it closes.
     */
    @Nullable
    private static GestureAskPayload deferred = null;
    private static int deferredTicksLeft = 0;

    private final GestureAskPayload request;
    private int ticksLeft;
    /**
     * Set once answered or timed out — never send the reply twice.
     */
    private boolean answered = false;

    public GestureAskScreen(GestureAskPayload request, int ticksLeft) {
        super(titleFor(request));
        this.request = request;
        this.ticksLeft = ticksLeft;
    }

    private static Component titleFor(GestureAskPayload request) {
        GestureKind kind = GestureKind.fromOrdinal(request.kind());
        // An unknown kind ordinal falls back to the hug key, so the title still resolves.
        String sub = kind == null ? "hug" : kind.name().toLowerCase(Locale.ROOT);
        // One translation key per gesture kind, with the asking player's name as argument.
        return Component.translatable("zallabex.gesture.ask." + sub, request.fromName());
    }

    /**
     * Client entry point: shows the question, or holds it while another screen is open.
     * Declines at once when gesture invites are switched off.
     */
    public static void handleRequest(GestureAskPayload payload) {
        // With invites off, the asker gets a decline straight away and no popup is shown.
        if (!Config.GESTURE_INVITES.get()) {
            decline(payload);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Only one invite is held at a time. A newer one replaces it, and the older one gets no
        // reply.
        if (mc.screen == null) {
            mc.setScreen(new GestureAskScreen(payload, payload.timeoutTicks()));
        } else {
            deferred = payload;
            deferredTicksLeft = payload.timeoutTicks();
        }
    }

    /** Replays a held invite once no other screen is open; declines it if invites were switched off. */
    public static void clientTick() {
        if (deferred == null) return;
        Minecraft mc = Minecraft.getInstance();
        // The config check comes before the expiry check. Once invites are off, a held invite is
        // always declined rather than silently dropped.
        if (!Config.GESTURE_INVITES.get()) {
            // Switched off while held: decline it.
            decline(deferred);
            deferred = null;
            return;
        }
        // Leaving the world or running out the countdown drops the invite without a reply. Time
        // spent held counts against the countdown.
        if (mc.player == null || --deferredTicksLeft <= 0) {
            deferred = null;
            return;
        }
        if (mc.screen != null) return; // still in the way — keep waiting
        GestureAskPayload payload = deferred;
        int remaining = deferredTicksLeft;
        // Cleared before setScreen so the invite is shown at most once.
        deferred = null;
        mc.setScreen(new GestureAskScreen(payload, remaining));
    }

    @Override
    protected void init() {
        int cx = width / 2;
        // The buttons start at top + 34 (PAD 12 + LINE_H 12 + 10), below the title.
        int buttonY = panelTop() + PAD + LINE_H + 10;
        addRenderableWidget(Button.builder(Component.translatable("zallabex.gesture.ask.accept"),
                        b -> answer(true))
                .bounds(cx - BUTTON_WIDTH - BUTTON_GAP / 2, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.translatable("zallabex.gesture.ask.decline"),
                        b -> answer(false))
                .bounds(cx + BUTTON_GAP / 2, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        // Mute spans both buttons, 2*96 + 8 = 200 wide, one row lower at top + 60, ending at top +
        // 80.
        addRenderableWidget(Button.builder(Component.translatable("zallabex.gesture.ask.mute"),
                        b -> mute())
                .bounds(cx - BUTTON_WIDTH - BUTTON_GAP / 2, buttonY + BUTTON_HEIGHT + ROW_GAP,
                        BUTTON_WIDTH * 2 + BUTTON_GAP, BUTTON_HEIGHT).build());
    }

    @Override
    public void tick() {
        super.tick();
        if (answered) return;
        if (--ticksLeft <= 0) {
            answered = true; // timed out: close without sending a reply
            onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (!answered) {
            // Esc/close counts as a decline.
            answered = true;
            sendReply(false);
        }
        super.onClose();
    }

    private void answer(boolean accept) {
        if (answered) return;
        answered = true;
        sendReply(accept);
        super.onClose(); // skip onClose()'s implicit-decline branch
    }

    private void sendReply(boolean accept) {
        PacketDistributor.sendToServer(new GestureAnswerPayload(request.requestId(), accept));
    }

    private void mute() {
        // Checked before the config change, so a click after the timeout does not turn invites
        // off.
        if (answered) return; // already answered or timed out
        // The config changes before answer(false) closes the screen. The chat notice follows
        // after.
        Config.setGestureInvites(false);
        answer(false);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.translatable("zallabex.gesture.invites_off"), false);
        }
    }

    /**
     * Declines without showing the screen.
     */
    private static void decline(GestureAskPayload payload) {
        PacketDistributor.sendToServer(new GestureAnswerPayload(payload.requestId(), false));
    }

    private int panelHeight() {
        // Fixed height: the mute row ends at 80 and the countdown sits at 112 - 12 - 12 + 2 = 90.
        return 112;
    }

    private int panelTop() {
        return (height - panelHeight()) / 2;
    }

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int cx = width / 2;
        int top = panelTop();
        int pl = cx - PANEL_WIDTH / 2;
        int pr = cx + PANEL_WIDTH / 2;
        int pb = top + panelHeight();
        gfx.fill(pl, top, pr, pb, COLOR_BG);
        gfx.fill(pl, top, pr, top + 1, COLOR_FRAME);
        gfx.fill(pl, pb - 1, pr, pb, COLOR_FRAME);
        gfx.fill(pl, top, pl + 1, pb, COLOR_FRAME);
        gfx.fill(pr - 1, top, pr, pb, COLOR_FRAME);

        gfx.drawCenteredString(font, title, cx, top + PAD, COLOR_LABEL);

        // Ceiling division by 20 ticks per second: 21 ticks shows 2. The count never goes
        // negative.
        int seconds = Math.max(0, (ticksLeft + 19) / 20);
        gfx.drawCenteredString(font, Component.translatable("zallabex.gesture.ask.timeout", seconds),
                cx, top + panelHeight() - PAD - LINE_H + 2, COLOR_DIM);
    }
}
