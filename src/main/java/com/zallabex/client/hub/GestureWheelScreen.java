package com.zallabex.client.hub;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.zallabex.Config;
import com.zallabex.client.KeyBindings;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.packets.GestureKind;
import com.zallabex.net.packets.GesturePayload;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Radial gesture wheel. Hold the gesture binding, aim at a slice and let go to
 * send that gesture toward the companion or player under the crosshair.
 * <p>
 * A quick tap with nothing hovered keeps the wheel open instead; a left click
 * then commits whatever is under the cursor.
 * <p>
 * While invites are off, a dim line below the wheel turns them back on.
 */
public final class GestureWheelScreen extends Screen {
    /**
     * Array order is wheel order: slot i points i × 72° clockwise from the top, and its index
     * picks the GestureKind ordinal sent to the server.
     */
    private static final GestureKind[] SLOTS = {GestureKind.HUG, GestureKind.HOLD_HAND, GestureKind.KISS,
            GestureKind.CARRY, GestureKind.RELEASE};

    private static final float OUTER_RADIUS = 76f;
    private static final float INNER_RADIUS = 30f;
    /** Beyond this from centre a slice counts; inside it, nothing is selected. */
    private static final float DEAD_ZONE = 24f;
    /** Gap between neighbouring slices. */
    private static final float GAP_DEGREES = 3f;
    /** Arc step used when tessellating a slice. */
    private static final float STEP_DEGREES = 4f;

    /**
     * A release within this many ticks with nothing hovered is a tap: the wheel
     * stays open and a click commits.
     */
    private static final int TAP_TICKS = 5;
    /** Distance below the outer ring of the line that re-enables invites. */
    private static final int REOPEN_GAP = 14;

    private static final int COLOR_SLICE = 0xB41A1A20;
    private static final int COLOR_SLICE_HOVER = 0xE64A4A55;
    private static final int COLOR_LABEL = 0xFFE5E5EA;
    private static final int COLOR_LABEL_DIM = 0xFFB0B0B8;

    private int hovered = -1;
    private boolean overReopen;
    private int targetId = -1;
    private boolean targetIsPlayer;
    private int ticksOpen;
    /**
     * Set once the key came up quickly with nothing hovered; from then on only a
     * click commits.
     */
    private boolean tapMode;
    private boolean done;

    public GestureWheelScreen() {
        super(Component.translatable("zallabex.gesture.title"));
    }

    @Override
    protected void init() {
        Minecraft mc = Minecraft.getInstance();
        // Worked out once when the wheel opens; it only changes the CARRY label.
        targetIsPlayer = (mc.crosshairPickEntity instanceof Player && mc.crosshairPickEntity != mc.player);
        targetId = aimedTarget();
    }
    private static int aimedTarget() {
        Minecraft mc = Minecraft.getInstance();
        Entity aimed = mc.crosshairPickEntity;
        if (aimed instanceof WhispersEntity) {
            return aimed.getId();
        }
        if (aimed instanceof Player && aimed != mc.player) {
            return aimed.getId();
        }
        return -1;
    }
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // No dim behind the wheel.
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int cx = width / 2;
        int cy = height / 2;
        overReopen = overReopen(mouseX, mouseY);
        // Hover is recomputed every frame, and the reopen line wins over any slice under it.
        hovered = overReopen ? -1 : sliceAt(mouseX - cx, mouseY - cy);

        float span = 360f / SLOTS.length;
        for (int i = 0; (i < SLOTS.length); i++) {
            // Slice i is centred exactly on its direction (top, then clockwise).
            float start = i * span - span / 2f + (GAP_DEGREES / 2f);
            float end = start + span - GAP_DEGREES;
            drawSlice(gfx, cx, cy, start, end, (i == hovered) ? COLOR_SLICE_HOVER : COLOR_SLICE);
        }
        float labelRadius = (INNER_RADIUS + OUTER_RADIUS) / 2f;
        for (int i = 0; (i < SLOTS.length); i++) {
            // Labels sit on each slice's centre angle, halfway between the two rings.
            float mid = i * span * Mth.DEG_TO_RAD;
            int x = Math.round(cx + Mth.sin(mid) * labelRadius);
            // Half a line height is taken off so the text is centred vertically on that point.
            int y = Math.round(cy - Mth.cos(mid) * labelRadius) - font.lineHeight / 2;
            gfx.drawCenteredString(font, labelOf(SLOTS[i], targetIsPlayer), x, y, (i == hovered) ? COLOR_LABEL : COLOR_LABEL_DIM);
        }
        if (!Config.GESTURE_INVITES.get()) {
            gfx.drawCenteredString(font, Component.translatable("zallabex.gesture.invites_reopen"), cx, reopenY(),
                    overReopen ? COLOR_LABEL : COLOR_LABEL_DIM);
        }
    }
    private int reopenY() {
        // With a screen 240 high: 120 + 76 + 14 = 210.
        return Math.round(height / 2f + OUTER_RADIUS) + REOPEN_GAP;
    }

    private boolean overReopen(double mouseX, double mouseY) {
        if (Config.GESTURE_INVITES.get()) {
            return false;
        }
        // The hit box is the text width plus 4 px on each side, and 3 px above and below the line.
        int half = font.width(Component.translatable("zallabex.gesture.invites_reopen")) / 2 + 4;
        int y = reopenY();
        return Math.abs(mouseX - width / 2.0) <= half && mouseY >= y - 3 && mouseY <= y + font.lineHeight + 3;
    }
    private void reopen() {
        Config.setGestureInvites(true);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.translatable("zallabex.gesture.invites_on"), true);
        }
    }

    private static Component labelOf(GestureKind kind, boolean toPlayer) {
        // Carrying another player has its own label.
        String key = (kind == GestureKind.CARRY && toPlayer) ? "carry_other" : kind.name().toLowerCase(Locale.ROOT);
        return Component.translatable("zallabex.gesture." + key);
    }

    private int sliceAt(double dx, double dy) {
        // The dead zone (24) is smaller than the inner ring (30), so a pointer in the ring's hole
        // but beyond 24 px still selects a slice.
        if (((dx * dx) + (dy * dy)) < (DEAD_ZONE * DEAD_ZONE)) {
            return -1;
        }
        // atan2(dx, -dy) measures clockwise from straight up, because screen y grows downward: (0,
        // -10) gives 0° and (10, 0) gives 90°.
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        if (angle < 0) {
            angle += 360;
        }
        double span = (360.0 / SLOTS.length);
        // Adding half a span makes slice 0 cover [-36°, 36°): 350° gives 26 / 72, which is 0, and
        // 40° gives 76 / 72, which is 1. The drawn gaps are not excluded, so a pointer in a gap
        // picks a neighbour.
        return (int) Math.floor((angle + span / 2.0) % 360 / span);
    }

    /**
     * Draws one slice as a triangle strip between the inner and outer ring,
     * stepping along the arc.
     */
    private static void drawSlice(GuiGraphics gfx, int cx, int cy, float startDeg, float endDeg, int color) {
        Matrix4f pose = gfx.pose().last().pose();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The strip's winding is not fixed, so culling is off while drawing and switched back on
        // afterwards.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        // A vertex pair goes at the start, then every 4°, then exactly at endDeg through Math.min.
        // A slice from -34.5° to 34.5° gets 19 pairs.
        for (float deg = startDeg; ; ) {
            float rad = deg * Mth.DEG_TO_RAD;
            float sin = Mth.sin(rad);
            float cos = Mth.cos(rad);
            // deg runs clockwise from the top: (x, y) == (sin(rad), -cos(rad)).
            buf.addVertex(pose, cx + sin * OUTER_RADIUS, cy - cos * OUTER_RADIUS, 0).setColor(color);
            buf.addVertex(pose, cx + sin * INNER_RADIUS, cy - cos * INNER_RADIUS, 0).setColor(color);
            if (deg >= endDeg) {
                break;
            }
            deg = Math.min(deg + STEP_DEGREES, endDeg);
        }
        BufferUploader.drawWithShader(buf.buildOrThrow());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (KeyBindings.GESTURE_WHEEL.matches(keyCode, scanCode)) {
            // Swallow the binding's own presses; the commit happens when it comes up.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (KeyBindings.GESTURE_WHEEL.matches(keyCode, scanCode)) {
            keyCameUp();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The binding may be a mouse button, so its release ends the hold as well.
        if (KeyBindings.GESTURE_WHEEL.matchesMouse(button)) {
            keyCameUp();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click takes the hover from the click position. Clicking on nothing still commits,
        // which closes the wheel without sending anything.
        if (button == 0) {
            overReopen = overReopen(mouseX, mouseY);
            hovered = overReopen ? -1 : sliceAt(mouseX - width / 2.0, mouseY - height / 2.0);
            commit();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void tick() {
        ticksOpen++;
        // Polling starts only after two ticks and stops in tap mode, where the key is meant to be
        // up. It catches a release whose event never arrived.
        if (!tapMode && ticksOpen > 2 && !boundKeyDown()) {
            // The key is no longer held though no release event arrived: treat it as up.
            keyCameUp();
        }
    }

    /** The key/button let go: a quick release with nothing hovered enters tap mode, anything else commits. */
    private void keyCameUp() {
        // ticksOpen counts client ticks, so at 20 a second the tap window is a quarter of a
        // second.
        if ((hovered < 0) && (ticksOpen <= TAP_TICKS)) {
            tapMode = true;
            return;
        }
        commit();
    }
    private static boolean boundKeyDown() {
        InputConstants.Key key = KeyBindings.GESTURE_WHEEL.getKey();
        long window = Minecraft.getInstance().getWindow().getWindow();
        return switch (key.getType()) {
            case KEYSYM -> InputConstants.isKeyDown(window, key.getValue());
            case MOUSE -> GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
            // Key types other than keysym and mouse always read as held, so only real release
            // events close the wheel for them.
            default -> true;
        };
    }

    private void commit() {
        // Both the release event and the tick poll can call this in the same hold. The flag makes
        // sure only one sends and closes.
        if (done) {
            return;
        }
        done = true;
        if (overReopen) {
            reopen();
        } else if (hovered >= 0) {
            // targetId was captured when the wheel opened, and is -1 when nothing fitting was
            // aimed at.
            PacketDistributor.sendToServer(new GesturePayload(SLOTS[hovered].ordinal(), targetId));
        }
        onClose();
    }
}
