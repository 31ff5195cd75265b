package com.zallabex.mixin.client;

import com.zallabex.client.ImeGuard;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells ImeGuard that an edit field is alive right now: whenever a field
 * that can take input has its focus set or is drawn, ImeGuard.fieldAlive
 * is called.
 */
@Mixin(EditBox.class)
public abstract class EditBoxImeMixin {

    @Shadow
    public abstract boolean canConsumeInput();

    /**
     * The focused argument is not read, so unfocusing counts too when canConsumeInput is true. At
     * TAIL the check sees the focus just set.
     */
    @Inject(method = "setFocused", at = @At("TAIL"))
    private void koamc$imeOnFocus(boolean focused, CallbackInfo ci) {
        if (this.canConsumeInput()) {
            ImeGuard.fieldAlive();
        }
    }

    /**
     * Every draw repeats the signal, so ImeGuard keeps hearing from a field for as long as it is
     * drawn.
     */
    @Inject(method = "renderWidget", at = @At("HEAD"))
    private void koamc$imeOnRender(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (this.canConsumeInput()) {
            ImeGuard.fieldAlive();
        }
    }
}
