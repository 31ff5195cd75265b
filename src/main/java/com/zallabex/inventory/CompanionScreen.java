/*
 * Draws the companion menu with no texture: a blended background panel with a one-pixel frame,
 * then a bordered dark well behind every slot the menu holds, with title and inventory labels in
 * one fixed colour. The 176×246 canvas fits the menu's slot layout, whose hotbar row sits at y
 * 225.
 */
package com.zallabex.inventory;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class CompanionScreen extends AbstractContainerScreen<CompanionMenu> {
    private static final int CANVAS_WIDTH = 176;
    private static final int CANVAS_HEIGHT = 246;

    private static final int COLOR_BACKGROUND = 0xE61A1A20;
    private static final int COLOR_FRAME = 0xFF4A4A55;
    private static final int COLOR_SLOT_BORDER = 0xFF3A3A45;
    private static final int COLOR_SLOT_WELL = 0xFF101015;
    private static final int COLOR_LABEL = 0xFFE5E5EA;

    public CompanionScreen(CompanionMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = CANVAS_WIDTH;
        this.imageHeight = CANVAS_HEIGHT;
        // 246 − 94 = 152 puts the inventory label just above the player grid, which starts at y
        // 167.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        // Blending is on only for the background fill so its alpha channel takes effect, and is
        // switched off again before the opaque slot wells.
        RenderSystem.enableBlend();
        graphics.fill(x, y, x + imageWidth, y + imageHeight, COLOR_BACKGROUND);

        // Four one-pixel strips along the top, bottom, left and right edges form the frame.
        graphics.fill(x, y, x + imageWidth, y + 1, COLOR_FRAME);
        graphics.fill(x, y + imageHeight - 1, x + imageWidth, y + imageHeight, COLOR_FRAME);
        graphics.fill(x, y, x + 1, y + imageHeight, COLOR_FRAME);
        graphics.fill(x + imageWidth - 1, y, x + imageWidth, y + imageHeight, COLOR_FRAME);
        RenderSystem.disableBlend();

        for (Slot slot : this.menu.slots) {
            int sx = x + slot.x;
            int sy = y + slot.y;
            // An 18×18 border starts one pixel outside the 16×16 item area; the well drawn over it
            // leaves a one-pixel outline.
            graphics.fill(sx - 1, sy - 1, sx + 17, sy + 17, COLOR_SLOT_BORDER);
            graphics.fill(sx, sy, sx + 16, sy + 16, COLOR_SLOT_WELL);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The last argument false draws the labels without a drop shadow.
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, COLOR_LABEL, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, COLOR_LABEL, false);
    }
}
