package com.zallabex.client;

import com.zallabex.ZallaBex;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.packets.ImprovPhrasePayload;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Listens to the player's free play on an Immersive Melodies instrument and, when a lover is nearby, sends each phrase to
 * the server so the lover can answer it.
 * <p>
 * There is no public API for this, hence the listener: we swap the mod's client sender for a dynamic proxy that notes every
 * note event and then forwards the call unchanged. Reflection is the whole interface, so every step can fail on its own:
 * the mod is optional, and a missing or renamed seam only costs the answers, never the playing.
 * <p>
 * A phrase ends after a pause, when it grows too long, or when it holds too many notes.
 */
@EventBusSubscriber(modid = "zallabex", value = Dist.CLIENT)
public final class FreePlayListener {

    private FreePlayListener() {
    }

    /** A pause this long ends a phrase. */
    private static final long PHRASE_GAP_MS = 2500;
    /** A phrase this long is sent even without a pause. */
    private static final long MAX_PHRASE_MS = 40_000;
    /** A note left ringing longer than this has lost its end — a dropped stop must not rob us of a phrase. */
    private static final long MAX_HOLD_MS = 4_000;
    private static final int MIN_NOTES = 4;
    private static final int MAX_NOTES = 128;
    /** A lover within this many blocks hears us play. */
    private static final double REACH = 8.0;

    // Guarded by synchronized (NOTES): the proxy records notes from the sending thread, the tick reads them.
    private static final List<long[]> NOTES = new ArrayList<>(); // tone, velocity, start ms, end ms (-1 ringing)
    /**
     * Both note-on and note-off events move this, and it is written only under the NOTES lock.
     */
    private static long lastEventMs;
    private static boolean installed;
    // Retry policy for a sender that is not built yet.
    private static final int INSTALL_TRIES = 12; // one minute of looking
    private static final long INSTALL_RETRY_MS = 5000;
    /**
     * Setting tries to INSTALL_TRIES stops all further attempts for the run. Twelve tries five
     * seconds apart make one minute.
     */
    private static int tries;
    private static long nextTryMs;
    // Reflective handles fetched at install and reused on every note event.
    private static Method toneAccessor;
    private static Method velocityAccessor;

    // Game-thread only.
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!installed) {
            tryInstall();
        }
        // This is the same wall clock that heard() stamps notes with.
        long t = System.currentTimeMillis();
        List<long[]> phrase;
        synchronized (NOTES) {
            if (NOTES.isEmpty()) {
                return;
            }
            boolean open = false;
            for (long[] n : NOTES) {
                // A ringing note younger than four seconds holds the phrase open. An older one no
                // longer does, and send gives it an end at send time.
                if (n[3] < 0 && t - n[2] < MAX_HOLD_MS) {
                    open = true;
                    break;
                }
            }
            // For example, with the last event at 10,000 ms and no note open, the phrase ends at
            // 12,500 ms.
            boolean finished = !open && t - lastEventMs >= PHRASE_GAP_MS;
            // get(0) is reached only after the emptiness check above.
            boolean enough = NOTES.size() >= MAX_NOTES || t - NOTES.get(0)[2] >= MAX_PHRASE_MS;
            if (!finished && !enough) {
                return;
            }
            // The copy is taken and cleared under the lock, and the packet goes out after it is
            // released, so heard() never waits on a send.
            phrase = new ArrayList<>(NOTES);
            NOTES.clear();
        }
        send(phrase, t);
    }

    private static void send(List<long[]> notes, long now) {
        // A short phrase is dropped, not carried over into the next one.
        if (notes.size() < MIN_NOTES) {
            return; // a few stray keys are not a phrase to answer
        }
        if (!loverNearby()) {
            return; // nobody to answer
        }
        long t0 = notes.get(0)[2];
        // Four ints per note. Notes starting at 1,000 and 1,250 ms get starts of 0 and 250.
        int[] flat = new int[notes.size() * 4];
        for (int i = 0; i < notes.size(); i++) {
            long[] n = notes.get(i);
            long end = n[3] < 0 ? now : n[3];
            // tone, velocity, start relative to the phrase, duration clamped to 30..10000 ms
            flat[i * 4] = (int) n[0];
            flat[i * 4 + 1] = (int) n[1];
            flat[i * 4 + 2] = (int) (n[2] - t0);
            // A 5 ms tap becomes 30 ms, and a 12-second note becomes 10,000 ms.
            flat[i * 4 + 3] = (int) Math.max(30, Math.min(10_000, end - n[2]));
        }
        PacketDistributor.sendToServer(new ImprovPhrasePayload(flat));
        ZallaBex.LOGGER.info("[Music] sent a phrase of {} notes for the lover to answer", notes.size());
    }

    private static boolean loverNearby() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return false;
        }
        // The box only narrows the search; the distance filter makes the reach a sphere of eight
        // blocks.
        return !mc.level.getEntitiesOfClass(WhispersEntity.class,
                mc.player.getBoundingBox().inflate(REACH),
                w -> w.isAlive() && w.distanceTo(mc.player) <= REACH).isEmpty();
    }

    /** One NoteBroadcastRequest, called by our proxy before the call is forwarded. */
    private static void heard(Object req) throws Exception {
        // A failure here propagates to the Listener, which logs it and still forwards the note.
        int tone = (int) toneAccessor.invoke(req);
        int velocity = (int) velocityAccessor.invoke(req);
        long now = System.currentTimeMillis();
        synchronized (NOTES) {
            // A velocity of zero or less is a note-off. With no ringing note of that tone, only
            // lastEventMs moves.
            if (velocity <= 0) {
                for (int i = NOTES.size() - 1; i >= 0; i--) { // the latest still-ringing note of that tone
                    long[] n = NOTES.get(i);
                    if (n[0] == tone && n[3] < 0) {
                        n[3] = now;
                        break;
                    }
                }
            } else if (NOTES.size() < MAX_NOTES) {
                NOTES.add(new long[]{tone, velocity, now, -1});
            }
            lastEventMs = now;
        }
    }

    private static void tryInstall() {
        if (tries >= INSTALL_TRIES) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < nextTryMs) {
            return;
        }
        nextTryMs = now + INSTALL_RETRY_MS;
        tries++;
        // This check comes first, so no class lookup runs without the mod.
        if (!ModList.get().isLoaded("immersive_melodies")) {
            // Mods are fixed for a session: looking again would answer the same no.
            tries = INSTALL_TRIES;
            return;
        }
        try {
            Class<?> network = Class.forName("immersive_melodies.network.Network");
            Class<?> senderType = Class.forName("immersive_melodies.network.Network$ClientSender");
            Class<?> request = Class.forName("immersive_melodies.network.c2s.NoteBroadcastRequest");
            toneAccessor = request.getMethod("tone");
            velocityAccessor = request.getMethod("velocity");
            Field field = network.getDeclaredField("clientSender");
            field.setAccessible(true);
            Object sender = field.get(null);
            if (sender == null) {
                // A null sender uses up one try but keeps the retries going, unlike a failure.
                return; // their sender is not built yet: try again in a few seconds
            }
            if (Proxy.isProxyClass(sender.getClass()) && Proxy.getInvocationHandler(sender) instanceof Listener) {
                // Already ours: do not wrap our own proxy again.
                installed = true;
                return;
            }
            // The interface's own class loader is used, so the proxy type resolves where the mod's
            // classes live.
            Object proxy = Proxy.newProxyInstance(senderType.getClassLoader(), new Class[]{senderType},
                    new Listener(sender, request));
            field.set(null, proxy);
            installed = true;
            ZallaBex.LOGGER.info("[Whispers][melodies] listening to free play");
        } catch (Exception e) {
            // Their internals changed: no answers to free play, and the rest of the mod never knows.
            tries = INSTALL_TRIES;
            ZallaBex.LOGGER.warn("[Whispers][melodies] could not listen to free play, the lover will not answer tunes: {}", e.toString());
        }
    }

    /** Forwards every call to the real sender, noting the note events along the way. */
    private record Listener(Object original, Class<?> request) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals and hashCode follow the proxy's identity; the remaining Object methods are
            // forwarded.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> "KOA free-play listener around " + original;
                    default -> method.invoke(original, args);
                };
            }
            // Observe before forwarding: the note is sent even if reading it failed.
            if (args != null && args.length == 1 && request.isInstance(args[0])) {
                try {
                    heard(args[0]);
                } catch (Exception e) {
                    ZallaBex.LOGGER.warn("[Whispers][melodies] could not read a free-play note: {}", e.toString());
                }
            }
            try {
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                // The sender's own exception is rethrown unwrapped. Throwing the reflective
                // wrapper would surface to the caller as an UndeclaredThrowableException.
                throw e.getCause();
            }
        }
    }
}
