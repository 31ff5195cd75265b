package com.zallabex.client.hub;

import com.zallabex.net.packets.BuildConfirmPayload;
import com.zallabex.net.packets.BuildConfirmReplyPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Popup asking the player to confirm a blueprint build, listing what would be demolished.
 * Accept/decline is sent to the server; closing with Esc counts as a decline, and the
 * popup closes itself without a reply once its countdown runs out.
 */
public class BuildConfirmScreen extends Screen {

    private static final int PANEL_WIDTH = 260;
    private static final int BUTTON_WIDTH = 116;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;
    private static final int PAD = 12;
    private static final int LINE_H = 12;
    private static final int SECTION_GAP = 6;

    private static final int COLOR_BG = -434496992;
    private static final int COLOR_FRAME = -11908523;
    private static final int COLOR_SEPARATOR = -12961211;
    private static final int COLOR_LABEL = -1710614;
    private static final int COLOR_DIM = -7434605;
    private static final int COLOR_WARN = -3372988;

    /** Pending request that arrived while another screen was already open; replayed once that screen closes. */
    @Nullable private static BuildConfirmPayload deferred = null;
    private static int deferredTicksLeft = 0;

    private final BuildConfirmPayload request;
    private int ticksLeft;
    /** Set once the popup was answered or timed out — never reply twice. */
    private boolean answered = false;

    /**
     * ticksLeft is the countdown still to run. It is lower than the payload's timeout when the
     * popup was held first.
     */
    public BuildConfirmScreen(BuildConfirmPayload request, int ticksLeft) {
        super(Component.translatable("zallabex.build_confirm.title", request.blueprintName()));
        this.request = request;
        this.ticksLeft = ticksLeft;
    }

    /** Client entry point: shows the popup, or holds it while another screen is open. */
    public static void handleRequest(BuildConfirmPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Only one request is held at a time. A newer request arriving while one is held replaces
        // it, and the older one never gets a reply. An open BuildConfirmScreen also counts as in
        // the way.
        if (mc.screen == null) {
            mc.setScreen(new BuildConfirmScreen(payload, payload.timeoutTicks()));
        } else {
            // Something else took the slot — hold the popup; the timeout keeps counting down.
            deferred = payload;
            deferredTicksLeft = payload.timeoutTicks();
        }
    }

    /** Replays a held popup once no other screen is open. */
    public static void clientTick() {
        if (deferred == null) return;
        Minecraft mc = Minecraft.getInstance();
        // No player means the client has left the world, so the held request is dropped without a
        // reply.
        if (mc.player == null) {
            deferred = null;
            return;
        }
        // The count drops before the screen check, so time spent held counts against the timeout.
        // This expects exactly one call per client tick.
        if (--deferredTicksLeft <= 0) {
            // Expired while held: dropped without a reply.
            deferred = null;
            return;
        }
        if (mc.screen != null) return; // still in the way — keep waiting
        BuildConfirmPayload payload = deferred;
        int remaining = deferredTicksLeft;
        // Cleared before setScreen so the held request is shown at most once.
        deferred = null;
        mc.setScreen(new BuildConfirmScreen(payload, remaining));
    }

    @Override
    protected void init() {
        // The buttons sit symmetrically around the center. Accept ends BUTTON_GAP/2 left of cx and
        // decline starts BUTTON_GAP/2 right of it.
        int cx = width / 2;
        int buttonY = buttonRowY();
        addRenderableWidget(Button.builder(Component.translatable("zallabex.build_confirm.accept"),
                        b -> answer(true))
                .bounds(cx - BUTTON_WIDTH - BUTTON_GAP / 2, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.translatable("zallabex.build_confirm.decline"),
                        b -> answer(false))
                .bounds(cx + BUTTON_GAP / 2, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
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
        // Not a pause screen, so in single player the game keeps ticking and the countdown runs.
        return false;
    }

    @Override
    public void onClose() {
        if (!answered) {
            answered = true;
            sendReply(false); // Esc counts as a decline
        }
        super.onClose();
    }

    private void answer(boolean accept) {
        if (answered) return;
        // Set before sending, so a second click on either button sends nothing.
        answered = true;
        sendReply(accept);
        // Close without the decline-on-close logic in onClose() firing.
        super.onClose();
    }

    private void sendReply(boolean accept) {
        PacketDistributor.sendToServer(new BuildConfirmReplyPayload(request.requestId(), accept));
    }

    // ---- Layout (computed from content so everything fits and is centered) ----

    private int bodyHeight() {
        // The four lines are size, facing, site, and the demolish header or its "none" line, then
        // one line per demolished entry. With an empty list: 4*12 + 6 = 54.
        return 4 * LINE_H + SECTION_GAP + request.demolish().size() * LINE_H;
    }

    private int panelHeight() {
        // 37 is the title block above the body (PAD 12 + LINE_H 12 + 4 + separator 1 + 8), the
        // same as in buttonRowY() and renderBackground. With an empty demolish list:
        // 37+54+10+20+6+12+12 = 151.
        return 37 + bodyHeight() + 10 + BUTTON_HEIGHT + 6 + LINE_H + 12;
    }

    private int panelTop() {
        return (height - panelHeight()) / 2;
    }

    private int buttonRowY() {
        // This must equal the y that renderBackground reaches after the body, plus 10, or the
        // buttons overlap the text.
        return panelTop() + PAD + LINE_H + 4 + 1 + 8 + bodyHeight() + 10;
    }

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // The panel is drawn here so the buttons render on top of it.
        super.renderBackground(gfx, mouseX, mouseY, partialTick);

        int cx = width / 2;
        int panelH = panelHeight();
        int panelTop = panelTop();
        int pl = cx - PANEL_WIDTH / 2;
        int pr = cx + PANEL_WIDTH / 2;
        int pb = panelTop + panelH;

        gfx.fill(pl, panelTop, pr, pb, COLOR_BG);
        gfx.fill(pl, panelTop, pr, panelTop + 1, COLOR_FRAME);
        gfx.fill(pl, pb - 1, pr, pb, COLOR_FRAME);
        gfx.fill(pl, panelTop, pl + 1, pb, COLOR_FRAME);
        gfx.fill(pr - 1, panelTop, pr, pb, COLOR_FRAME);

        gfx.drawCenteredString(font, this.title, cx, panelTop + PAD, COLOR_LABEL);

        int sepY = panelTop + PAD + LINE_H + 4;
        gfx.fill(pl + 10, sepY, pr - 10, sepY + 1, COLOR_SEPARATOR);

        int x = pl + PAD;
        int y = sepY + 1 + 8;

        gfx.drawString(font, Component.translatable("zallabex.build_confirm.size",
                        request.sizeX(), request.sizeY(), request.sizeZ()), x, y, COLOR_DIM);
        y += LINE_H;
        gfx.drawString(font, Component.translatable("zallabex.build_confirm.facing",
                facingLabel(request.facing())), x, y, COLOR_DIM);
        y += LINE_H;
        gfx.drawString(font, Component.translatable("zallabex.build_confirm.site",
                request.originX(), request.originY(), request.originZ()), x, y, COLOR_DIM);
        y += LINE_H;

        y += SECTION_GAP;
        if (request.demolish().isEmpty()) {
            // Nothing has to be cleared for this build.
            gfx.drawString(font, Component.translatable("zallabex.build_confirm.demolish_none"),
                    x, y, COLOR_DIM);
        } else {
            gfx.drawString(font, Component.translatable("zallabex.build_confirm.demolish"),
                    x, y, COLOR_WARN);
            y += LINE_H;
            for (Component line : request.demolish()) {
                gfx.drawString(font, Component.literal("  ").append(line), x, y, COLOR_WARN);
                y += LINE_H;
            }
        }

        // Countdown hint in whole seconds, rounded up.
        int footerY = panelTop + panelH - PAD - 12 + 2;
        // Ceiling division by 20 ticks per second: 21 ticks shows 2 and 20 shows 1. max keeps the
        // count from going below 0.
        gfx.drawCenteredString(font, Component.translatable("zallabex.build_confirm.timeout",
                        Math.max(0, (ticksLeft + 19) / 20)), cx, footerY, COLOR_DIM);
    }

    /** Translated direction name for the 2D facing value of the request. */
    private static Component facingLabel(int facing2d) {
        Direction dir = Direction.from2DDataValue(facing2d);
        return Component.translatable("zallabex.dir." + dir.getSerializedName());
    }
}
