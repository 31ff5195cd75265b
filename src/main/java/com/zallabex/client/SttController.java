package com.zallabex.client;

import com.zallabex.ZallaBex;
import com.zallabex.net.WhispersHttp;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Speech-to-text start/stop state. Polls the panel for interim and final transcripts
 * and sends final ones as a {@code whispers say} command.
 */
public final class SttController {

    private enum State { IDLE, LISTENING }

    /**
     * Volatile because the start-failure callback of postSttToggle writes it as well as the tick
     * code.
     */
    private static volatile State state = State.IDLE;
    private static long lastToggleMs = 0L;

    /** Tick counters for the polling loop. */
    private static int ticksSinceLastTextPoll = 0;
    private static int ticksSinceLastInterimPoll = 0;
    private static int ticksInListeningWithoutSpeech = 0;

    /** Last interim transcript, shown in the actionbar every tick while listening. */
    private static String lastInterimText = "";

    /** Whether any non-empty interim transcript has been seen since this
        LISTENING session started. Drives the no-speech timeout. */
    private static boolean hadAnySpeech = false;

    /** Debounce against double toggles. */
    private static final long TOGGLE_COOLDOWN_MS = 400L;

    /** ~0.5s between final-text polls. */
    private static final int TEXT_POLL_INTERVAL_TICKS = 10;

    /** ~0.3s between interim polls, more often than final polls so the
        actionbar feels live. */
    private static final int INTERIM_POLL_INTERVAL_TICKS = 6;

    /** 5s at 20 tps. If LISTENING and no interim has ever exceeded length 0
        in that window, assume the recognizer never heard anything and
        auto-cancel. */
    private static final int NO_SPEECH_TIMEOUT_TICKS = 20 * 5;

    private static final AtomicBoolean textPollInFlight = new AtomicBoolean(false);
    private static final AtomicBoolean interimPollInFlight = new AtomicBoolean(false);

    private SttController() {}

    /** Starts listening when idle, stops when listening. */
    public static void toggle() {
        long now = System.currentTimeMillis();
        // With a 400 ms cooldown, toggles at 1000 ms and 1300 ms leave only the first in effect. A
        // toggle at 1400 ms goes through.
        if (now - lastToggleMs < TOGGLE_COOLDOWN_MS) return;
        lastToggleMs = now;

        switch (state) {
            case IDLE -> {
                state = State.LISTENING;
                // Reset interim state so the actionbar starts blank; the first
                // pollInterim tick will fill it in if anything was said.
                lastInterimText = "";
                ticksSinceLastInterimPoll = INTERIM_POLL_INTERVAL_TICKS; // poll immediately
                ticksInListeningWithoutSpeech = 0;
                hadAnySpeech = false;
                ZallaBex.LOGGER.info("[STT] start listening");
                WhispersHttp.postSttToggle(true,
                        () -> {},
                        err -> {
                            // A failed start reverts to IDLE, so the next key press tries to start
                            // again instead of stopping.
                            state = State.IDLE;
                            ZallaBex.LOGGER.warn("[STT] start failed: {}", err.getMessage());
                            sendChatError("[STT] panel offline — open localhost:3000 in browser");
                        });
            }
            case LISTENING -> {
                state = State.IDLE;
                ZallaBex.LOGGER.info("[STT] stop listening");
                WhispersHttp.postSttToggle(false,
                        () -> {},
                        err -> ZallaBex.LOGGER.warn("[STT] stop failed: {}", err.getMessage()));
            }
        }
    }

    /** Called once per client tick. */
    public static void clientTick() {
        // Final text is polled in every state, so a transcript that completes after stopping is
        // still delivered.
        pollForDeliveredText();

        if (state == State.LISTENING) {
            pollInterim();

            if (!hadAnySpeech) {
                ticksInListeningWithoutSpeech++;
                // 100 ticks counted only until the first non-empty interim. hadAnySpeech then
                // stays true for the rest of the session.
                if (ticksInListeningWithoutSpeech >= NO_SPEECH_TIMEOUT_TICKS) {
                    timeoutNoSpeech();
                    // Returning here keeps refreshActionbar from overwriting the no-speech message
                    // in the same tick.
                    return;
                }
            }

            refreshActionbar();
        }
    }

    private static void pollForDeliveredText() {
        ticksSinceLastTextPoll++;
        if (ticksSinceLastTextPoll < TEXT_POLL_INTERVAL_TICKS) return;
        // Only one request at a time. While one is pending the counter is not reset, so the next
        // tick after it completes polls again right away.
        if (!textPollInFlight.compareAndSet(false, true)) return;
        ticksSinceLastTextPoll = 0;

        WhispersHttp.getSttResult(
                text -> {
                    textPollInFlight.set(false);
                    if (text != null && !text.isEmpty()) {
                        // Delivery runs on the client thread; empty or null results are ignored.
                        Minecraft.getInstance().execute(() -> deliverFinalText(text));
                    }
                },
                err -> textPollInFlight.set(false));
    }

    private static void pollInterim() {
        ticksSinceLastInterimPoll++;
        if (ticksSinceLastInterimPoll < INTERIM_POLL_INTERVAL_TICKS) return;
        if (!interimPollInFlight.compareAndSet(false, true)) return;
        ticksSinceLastInterimPoll = 0;

        WhispersHttp.getSttInterim(
                text -> {
                    interimPollInFlight.set(false);
                    // Empty interim results keep the previous text on the actionbar.
                    if (text != null && !text.isEmpty()) {
                        lastInterimText = text;
                        hadAnySpeech = true;
                    }
                },
                err -> interimPollInFlight.set(false));
    }

    private static void timeoutNoSpeech() {
        state = State.IDLE;
        ZallaBex.LOGGER.info("[STT] no speech detected, auto-cancelling");
        WhispersHttp.postSttToggle(false,
                () -> {},
                err -> ZallaBex.LOGGER.warn("[STT] stop after no-speech failed: {}", err.getMessage()));
        Minecraft.getInstance().gui.setOverlayMessage(
                Component.translatable("zallabex.stt.no_speech"), false);
    }

    private static void refreshActionbar() {
        Component msg = lastInterimText.isEmpty()
                ? Component.translatable("zallabex.stt.listening")
                : Component.literal(lastInterimText);
        // Setting the overlay every tick keeps it from timing out while listening.
        Minecraft.getInstance().gui.setOverlayMessage(msg, false);
    }

    private static void deliverFinalText(String text) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Text that arrives with no player or connection is logged and dropped, not retried.
        if (player == null || player.connection == null) {
            ZallaBex.LOGGER.warn("[STT] no player to deliver text to: {}", text);
            return;
        }
        ZallaBex.LOGGER.info("[STT] delivering text: {}", text);
        // The transcript is appended to the command as-is.
        player.connection.sendCommand("whispers say " + text);
    }

    private static void sendChatError(String message) {
        // Player access is handed to the client thread, since callers may be on another thread.
        Minecraft.getInstance().execute(() -> {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return;
            player.displayClientMessage(
                    Component.literal(message).withStyle(ChatFormatting.RED),
                    false);
        });
    }
}
