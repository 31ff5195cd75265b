package com.zallabex.client.hub;

import com.zallabex.net.packets.HubAction;
import com.zallabex.net.packets.HubActionPayload;
import com.zallabex.net.packets.HubStatePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Companion hub panel: status lines plus buttons for the companion's actions and a chatty
 * slider. Every action disables the buttons until the server answers with a fresh
 * {@link HubStatePayload}, which rebuilds the widgets.
 */
public class CompanionHubScreen extends Screen {

    private static final int PANEL_WIDTH = 220;
    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 4; // between non-section buttons

    private static final int COLOR_BG = -434496992;
    private static final int COLOR_FRAME = -11908523;
    private static final int COLOR_SEPARATOR = -12961211;
    private static final int COLOR_LABEL = -1710614;
    private static final int COLOR_DIM = -7434605;
    private static final int COLOR_AWAY = -3372988;

    /** Ticks the despawn button waits for a second click. */
    private static final int DESPAWN_CONFIRM_TICKS = 60;

    private HubStatePayload state;
    /**
     * True from a sent action until the next state arrives. sendAction ignores clicks in that
     * time.
     */
    private boolean awaitingResponse = false;
    private boolean despawnConfirming = false;
    private int despawnTimer = 0;
    private int panelTop;
    private int panelHeight;

    public CompanionHubScreen(HubStatePayload initialState) {
        super(Component.translatable("zallabex.hub.title"));
        this.state = initialState;
    }

    /** Client entry point: applies fresh state to an open hub or opens a new one. */
    public static void handleServerState(HubStatePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Unlike the confirmation popups, the hub does not hold state for later.
        if (mc.screen instanceof CompanionHubScreen hub) {
            hub.applyState(payload);
        } else if (mc.screen == null) {
            mc.setScreen(new CompanionHubScreen(payload));
        }
        // Another screen is open -> the state is dropped.
    }

    /**
     * Fresh state unlocks the panel and cancels an armed despawn. rebuildWidgets() then re-runs
     * init() with the new values.
     */
    public void applyState(HubStatePayload newState) {
        this.state = newState;
        this.awaitingResponse = false;
        this.despawnConfirming = false;
        rebuildWidgets();
    }

    @Override
    public void tick() {
        super.tick();
        // An armed despawn expires after DESPAWN_CONFIRM_TICKS (60 ticks, three seconds), and the
        // rebuild puts back the normal label.
        if (despawnConfirming && --despawnTimer <= 0) {
            despawnConfirming = false;
            rebuildWidgets();
        }
    }

    @Override
    protected void init() {
        int cx = width / 2;
        int bx = cx - BUTTON_WIDTH / 2;

        // One status line each for "away", a commission and build progress.
        int statusH = state.present() ? 0 : 12;
        // Each status line counted here must match one drawn in renderPanel(), 12 pixels apiece,
        // or the buttons overlap the text.
        if (state.hasCommission()) statusH += 12;
        if (!state.buildProgress().isEmpty()) statusH += 12;
        int btnCount = state.present() ? 6 : 5; // summon replaces backpack+follow/stay when absent
        if (state.undoCount() > 0) btnCount++;
        int btnAreaH = btnCount * (BUTTON_HEIGHT + BUTTON_GAP) - BUTTON_GAP;
        if (state.present()) btnAreaH += 32; // despawn button plus the space above it
        panelHeight = 8 + 12 + 6 + 1 + 6 + statusH + 8 + btnAreaH + 8;
        panelTop = (height - panelHeight) / 2;
        // Same prefix as panelHeight above, so the two must change together.
        int y = panelTop + 8 + 12 + 6 + 1 + 6 + statusH + 8;

        if (state.present()) {
            addRenderableWidget(Button.builder(Component.translatable("zallabex.hub.backpack"),
                            b -> sendAction(HubAction.OPEN_BACKPACK, 0))
                    .bounds(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += BUTTON_HEIGHT + BUTTON_GAP;

            // Follow/stay toggle: offers the opposite of the current follow mode.
            if (state.followMode() == 0) {
                addRenderableWidget(Button.builder(Component.translatable("zallabex.hub.stay"),
                                b -> sendAction(HubAction.STAY, 0))
                        .bounds(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            } else {
                addRenderableWidget(Button.builder(Component.translatable("zallabex.hub.follow"),
                                b -> sendAction(HubAction.FOLLOW, 0))
                        .bounds(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            }
            y += BUTTON_HEIGHT + BUTTON_GAP;
        } else {
            addRenderableWidget(Button.builder(Component.translatable("zallabex.hub.summon"),
                            b -> sendAction(HubAction.SUMMON, 0))
                    .bounds(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += BUTTON_HEIGHT + BUTTON_GAP;
        }

        // Quiet toggle. "On/Off" describes the CURRENT state, the click sets the other one.
        Component quietLabel = state.quiet()
                ? Component.translatable("zallabex.hub.quiet_on")
                : Component.translatable("zallabex.hub.quiet_off");
        // The action is read from state at click time. Every applyState rebuilds this button, so
        // the label and the action stay paired.
        addRenderableWidget(Button.builder(quietLabel,
                        b -> sendAction(state.quiet() ? HubAction.QUIET_OFF : HubAction.QUIET_ON, 0))
                .bounds(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + BUTTON_GAP;

        // Chatty slider (1..5). The level is sent on release.
        addRenderableWidget(new ChattySlider(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT, state.chatty()));
        y += BUTTON_HEIGHT + BUTTON_GAP;

        // Combat-mode toggle: the button shows the CURRENT mode and
        // sets the OPPOSITE — same wording logic as the quiet toggle.
        Component combatLabel = state.combatMode() == 1
                ? Component.translatable("zallabex.hub.combat_strong")
                : Component.translatable("zallabex.hub.combat_weak");
        addRenderableWidget(Button.builder(combatLabel,
                        b -> sendAction(state.combatMode() == 1 ? HubAction.COMBAT_WEAK : HubAction.COMBAT_STRONG, 0))
                .bounds(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + BUTTON_GAP;

        // Build-mode cycle: shows the current mode and steps to the next one.
        addRenderableWidget(Button.builder(buildModeLabel(state.buildMode()),
                        b -> sendAction(nextBuildModeAction(state.buildMode()), 0))
                .bounds(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + BUTTON_GAP;

        // Undo button, only shown once something exists to undo; shows the count when above one.
        if (state.undoCount() > 0) {
            Component undoLabel = state.undoCount() > 1
                    ? Component.translatable("zallabex.hub.undo_build_n", state.undoCount())
                    : Component.translatable("zallabex.hub.undo_build");
            addRenderableWidget(Button.builder(undoLabel,
                            b -> sendAction(HubAction.UNDO_BUILD, 0))
                    .bounds(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += BUTTON_HEIGHT + BUTTON_GAP;
        }

        if (state.present()) {
            y += 8; // despawn button sits a bit lower, with extra space above
            // Double-safeguard: first click arms the confirmation, second click sends.
            Component despawnLabel = despawnConfirming
                    ? Component.translatable("zallabex.hub.despawn_confirm")
                    : Component.translatable("zallabex.hub.despawn");
            // Arming rebuilds the widgets so the label changes. tick() disarms it when the timer
            // runs out, and fresh state disarms it too.
            addRenderableWidget(Button.builder(despawnLabel, b -> {
                        if (despawnConfirming) {
                            sendAction(HubAction.DESPAWN, 0);
                            despawnConfirming = false;
                        } else {
                            despawnConfirming = true;
                            despawnTimer = DESPAWN_CONFIRM_TICKS;
                            rebuildWidgets();
                        }
                    })
                    .bounds(bx, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }
    }

    private static Component buildModeLabel(int mode) {
        return switch (mode) {
            case 1 -> Component.translatable("zallabex.hub.build_survival");
            case 2 -> Component.translatable("zallabex.hub.build_creative");
            default -> Component.translatable("zallabex.hub.build_auto");
        };
    }

    /** The mode-cycle action walks to the NEXT mode. */
    private static HubAction nextBuildModeAction(int current) {
        return switch (current) {
            case 0 -> HubAction.BUILD_MODE_SURVIVAL;
            case 1 -> HubAction.BUILD_MODE_CREATIVE;
            default -> HubAction.BUILD_MODE_AUTO;
        };
    }

    /**
     * arg carries a value only for actions that need one, such as the SET_CHATTY level. The others
     * pass 0.
     */
    private void sendAction(HubAction action, int arg) {
        if (awaitingResponse) return; // buttons stay disabled until the server responds
        awaitingResponse = true;
        // Every widget, the slider included, is greyed out. The next state rebuilds them all
        // active.
        for (var child : children()) {
            if (child instanceof AbstractWidget w) w.active = false;
        }
        // Only the ordinal goes over the wire, so reordering the HubAction constants changes which
        // action the server sees.
        PacketDistributor.sendToServer(new HubActionPayload(action.ordinal(), arg));
        // No local rebuild: the server answers with HubStatePayload, which re-enables everything.
    }

    // ---- Rendering ----

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(gfx, mouseX, mouseY, partialTick);
        // The panel is drawn from renderBackground so the widgets render above it.
        renderPanel(gfx);
    }

    private void renderPanel(GuiGraphics gfx) {
        int cx = width / 2;
        int panelW = PANEL_WIDTH;
        int pl = cx - panelW / 2;
        int pr = cx + panelW / 2;
        int pb = panelTop + panelHeight;

        gfx.fill(pl, panelTop, pr, pb, COLOR_BG);
        gfx.fill(pl, panelTop, pr, panelTop + 1, COLOR_FRAME);
        gfx.fill(pl, pb - 1, pr, pb, COLOR_FRAME);
        gfx.fill(pl, panelTop, pl + 1, pb, COLOR_FRAME);
        gfx.fill(pr - 1, panelTop, pr, pb, COLOR_FRAME);

        gfx.drawCenteredString(font, Component.translatable("zallabex.hub.title"), cx, panelTop + 8, COLOR_LABEL);

        int sepY = panelTop + 8 + 12 + 3;
        gfx.fill(pl + 10, sepY, pr - 10, sepY + 1, COLOR_SEPARATOR);

        int textX = pl + 10;
        int textY = sepY + 1 + 6;
        if (!state.present()) {
            // Away and virtual expedition both render as a warning line.
            Component status = state.virtualExpedition()
                    ? Component.translatable("zallabex.hub.expedition")
                    : Component.translatable("zallabex.hub.away");
            gfx.drawString(font, status, textX, textY, COLOR_AWAY);
            textY += 12;
        }

        if (state.hasCommission()) {
            gfx.drawString(font,
                    Component.translatable("zallabex.hub.commission", state.commissionSummary()),
                    textX, textY, COLOR_DIM);
            textY += 12;
        }

        if (!state.buildProgress().isEmpty()) {
            gfx.drawString(font,
                    Component.translatable("zallabex.hub.build_progress", state.buildProgress()),
                    textX, textY, COLOR_DIM);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so in single player the server keeps ticking and can answer actions.
        return false;
    }

    /** Chatty level slider, 1..5. */
    private class ChattySlider extends AbstractSliderButton {
        ChattySlider(int x, int y, int w, int h, int initial) {
            // Maps level 1..5 to slider values 0..1 in steps of 0.25, so level 3 starts at 0.5.
            super(x, y, w, h, Component.translatable("zallabex.hub.chatty", initial),
                    (initial - 1) / 4.0);
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("zallabex.hub.chatty", valueToLevel()));
        }

        @Override
        protected void applyValue() {
            // Intentionally empty: the action is sent on release, not while dragging.
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            super.onRelease(mouseX, mouseY);
            // The level is sent on every release, even when it did not change, and the panel stays
            // locked until the server replies.
            sendAction(HubAction.SET_CHATTY, valueToLevel());
        }

        private int valueToLevel() {
            // Rounds to the nearest step: 0.6 gives 1 + round(2.4) = 3 and 0.65 gives 4. The clamp
            // keeps the result within 1..5.
            return Mth.clamp(1 + (int) Math.round(value * 4), 1, 5);
        }
    }

}
