package com.zallabex.client;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.zallabex.Config;
import com.zallabex.ZallaBex;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.lwjgl.glfw.GLFWNativeWin32;

/**
 * Detaches the Windows IME from the game window while a container screen without a live text
 * field is open, and re-attaches it as soon as a screen wants text input again. A container
 * screen that takes a typed character while no field is alive keeps the IME until the screen
 * changes.
 *<p>
 * No-op outside Windows or next to IMBlocker / IngameIME.
 */
@SuppressWarnings("unused")
@EventBusSubscriber(modid = "zallabex", value = Dist.CLIENT)
public final class ImeGuard {

    /** {@code imm32.dll} entry points under their Windows names; JNA supplies the symbols. */
    private static final class Imm32 {

        /** {@code IACE_DEFAULT}: restore the window's default input context. */
        static final int IACE_DEFAULT = 0x0000_0010;

        static {
            Native.register(Imm32.class, "imm32");
        }

        static native Pointer ImmGetContext(Pointer hwnd);

        static native boolean ImmReleaseContext(Pointer hwnd, Pointer himc);

        static native Pointer ImmAssociateContext(Pointer hwnd, Pointer himc);

        static native boolean ImmAssociateContextEx(Pointer hwnd, Pointer himc, int flags);
    }

    /** IME controllers this mod sidelines for instead of running next to them. */
    private static final String[] OTHER_IME_MODS = { "imblocker", "ingameime" };

    /** ms a field must go untouched before it stops counting as alive */
    private static final long FIELD_ALIVE_MS = 300L;

    /**
     * Starts on only for Windows. Once set it is never cleared, so a competing IME mod, an imm32
     * failure or another platform keeps the guard off for the whole session.
     */
    private static boolean off = Util.getPlatform() != Util.OS.WINDOWS;
    private static boolean started;
    private static boolean detached;
    private static boolean announced;

    private static long fieldSeenMs;
    private static Screen charPending;
    private static Screen charSink;

    private ImeGuard() {
    }

    /** Call each tick from any field that is going to read key events. */
    public static void fieldAlive() {
        fieldSeenMs = Util.getMillis();
    }

    /**
     * HIGHEST priority with receiveCanceled records every character a screen is offered, even one
     * another handler cancels. The Post handler clears the mark, so only a character that reaches
     * Pre but not Post counts as taken by the screen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onCharTyped(ScreenEvent.CharacterTyped.Pre event) {
        charPending = event.getScreen();
    }

    @SubscribeEvent
    public static void onCharUnused(ScreenEvent.CharacterTyped.Post event) {
        charPending = null;
        charSink = null;
    }

    public static void clientTick() {
        if (off) return;

        if (!started) {
            started = true;
            for (String id : OTHER_IME_MODS) {
                if (ModList.get().isLoaded(id)) {
                    off = true;
                    ZallaBex.LOGGER.info("[IME] {} is installed, leaving the IME to it", id);
                    return;
                }
            }
        }

        var mc = Minecraft.getInstance();
        // A disabled guard counts as wanting the IME. It then only re-attaches a window it
        // detached earlier, and after that leaves the window alone.
        boolean want = !enabled() || wantsIme(mc);
        // Nothing to do while the IME is wanted and already attached, so imm32 is not called every
        // tick.
        if (want && !detached) return;

        try {
            long hwnd = GLFWNativeWin32.glfwGetWin32Window(mc.getWindow().getWindow());
            if (hwnd != 0L) apply(new Pointer(hwnd), want);
        } catch (Throwable t) {
            off = true;
            ZallaBex.LOGGER.warn("[IME] guard off, imm32 is not usable: {}", t.toString());
        }
    }

    private static boolean enabled() {
        try {
            // Reading the value before the config is loaded throws; until then the guard counts as
            // disabled.
            return Config.IME_GUARD.get();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** Whether the IME should stay attached to the window right now. */
    private static boolean wantsIme(net.minecraft.client.Minecraft mc) {
        Screen screen = mc.screen;
        // For example, a field seen at 1000 ms is still alive at 1299 ms and dead from 1300 ms.
        boolean fieldAlive = Util.getMillis() - fieldSeenMs < FIELD_ALIVE_MS;

        // The sticky flag belongs to one screen and is dropped as soon as the screen changes.
        if (charSink != screen) charSink = null;
        if (charPending != null) {
            // A character sticks the IME only if it went to the current screen while no field was
            // alive.
            if (charPending == screen && !fieldAlive) charSink = screen;
            charPending = null;
        }

        // With no screen open the IME is detached.
        if (screen == null) return false;
        // Screens that are not containers always keep the IME.
        if (!(screen instanceof AbstractContainerScreen)) return true;
        return fieldAlive || charSink == screen;
    }

    private static void apply(Pointer hwnd, boolean want) {
        if (want) {
            // A null context with IACE_DEFAULT restores the window's default input context.
            Imm32.ImmAssociateContextEx(hwnd, null, Imm32.IACE_DEFAULT);
            detached = false;
            return;
        }

        Pointer himc = Imm32.ImmGetContext(hwnd);
        // No context means nothing is attached, so there is nothing to detach and the detached
        // flag stays as it was.
        if (himc == null) return;
        // The handle from ImmGetContext is released before the window's context is cleared.
        Imm32.ImmReleaseContext(hwnd, himc);
        Imm32.ImmAssociateContext(hwnd, null);
        detached = true;
        // The "guard active" line is logged only on the first detach.
        if (!announced) {
            announced = true;
            ZallaBex.LOGGER.info("[IME] guard active");
        }
    }
}
