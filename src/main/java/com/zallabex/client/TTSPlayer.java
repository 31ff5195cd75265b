package com.zallabex.client;

import com.zallabex.Config;
import com.zallabex.ZallaBex;
import com.zallabex.net.WhispersHttp;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.system.MemoryUtil;

/** Plays TTS audio downloaded from the panel, one line at a time, on its own OpenAL device and
    thread-local context. */
public final class TTSPlayer {

    /**
     * At most three lines wait to play; a fourth pushes out the oldest.
     */
    private static final int MAX_PENDING = 3;
    /** How long the device stays open after the last line before it is closed. */
    private static final long IDLE_CLOSE_MS = 10_000;
    private static final long POLL_MS = 50;

    private static final Deque<byte[]> pending = new ArrayDeque<>();
    private static final Object lock = new Object();
    private static Thread worker;
    /**
     * Device and context are only opened, used and closed on the worker thread.
     */
    private static long device;
    private static long context;

    private TTSPlayer() {}

    /** @param audioUrlPath server path of the audio to download and play. */
    public static void playFromServerPath(String audioUrlPath) {
        if (audioUrlPath == null || audioUrlPath.isEmpty()) return;
        WhispersHttp.downloadAudio(audioUrlPath,
                TTSPlayer::ingest,
                err -> ZallaBex.LOGGER.warn("[TTS] download failed: {}", err.getMessage()));
    }

    private static void ingest(byte[] audioBytes) {
        if (audioBytes == null || audioBytes.length == 0) return;

        // One worker drains the queue: lines never overlap, and the device stays open between them.
        synchronized (lock) {
            if (pending.size() >= MAX_PENDING) {
                pending.pollFirst();
                ZallaBex.LOGGER.warn("[TTS] client buffer full, dropping oldest");
            }
            pending.offer(audioBytes);
            // The worker is started lazily on the first line. The run loop ends only when the
            // thread is interrupted.
            if (worker == null) {
                worker = new Thread(TTSPlayer::run, "Whispers-TTS");
                worker.setDaemon(true);
                worker.start();
            }
            // Wakes the worker if it is waiting in take.
            lock.notifyAll();
        }
    }

    private static void run() {
        while (true) {
            try {
                byte[] next = take();
                // Null means the device idled with nothing queued, so it is closed and reopened on
                // the next line.
                if (next == null) closeDevice();
                else play(next);
            } catch (InterruptedException ie) {
                return;
            } catch (Throwable t) {
                // A broken line must never kill the worker; drop it and close, so the next opens fresh.
                ZallaBex.LOGGER.warn("[TTS] playback failed: {}", t.toString());
                closeDevice();
            }
        }
    }

    /** Blocks for the next line, or returns null after the device has idled past its timeout. */
    private static byte[] take() throws InterruptedException {
        synchronized (lock) {
            // With no device open the worker waits without limit. With one open it waits at most
            // 10 s before returning null.
            if (pending.isEmpty()) lock.wait(device == 0 ? 0 : IDLE_CLOSE_MS);
            return pending.pollFirst();
        }
    }

    private static void play(byte[] wav) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        AudioFormat f = in.getFormat();

        // Decode up front to signed 16-bit little-endian PCM, keeping the sample rate and channel count.
        int channels = f.getChannels();
        // OpenAL's core formats here are only MONO16 and STEREO16, so other channel counts are
        // rejected.
        if (channels != 1 && channels != 2)
            throw new IllegalStateException("unsupported channel count " + channels);

        // Frame size is two bytes per channel; for example, 44100 Hz stereo gives 4-byte frames at
        // 44100 frames per second.
        AudioFormat pcm16 = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(),
                16, channels, channels * 2, f.getSampleRate(), false);
        // Conversion only runs when the decoded format differs from 16-bit signed little-endian.
        if (!f.matches(pcm16)) in = AudioSystem.getAudioInputStream(pcm16, in);

        byte[] pcm = in.readAllBytes();
        // Empty audio returns before any device is opened.
        if (pcm.length == 0 || !openDevice()) return;

        int buffer = AL10.alGenBuffers();
        int source = AL10.alGenSources();
        try {
            // alBufferData copies synchronously, so the direct buffer is freed on the way out.
            ByteBuffer data = MemoryUtil.memAlloc(pcm.length);
            try {
                data.put(pcm).flip();
                AL10.alBufferData(buffer, channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16,
                        data, (int) f.getSampleRate());
            } finally {
                MemoryUtil.memFree(data);
            }

            AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
            // Volume is read for each line, so a config change applies from the next line on.
            AL10.alSourcef(source, AL10.AL_GAIN, ((Double) Config.TTS_VOLUME.get()).floatValue());
            AL10.alSourcePlay(source);

            // One check covers the buffer upload, the source setup and the play call.
            int error = AL10.alGetError();
            if (error != AL10.AL_NO_ERROR)
                throw new IllegalStateException("OpenAL error 0x" + Integer.toHexString(error));

            // Blocks the worker until the line ends, which keeps lines from overlapping.
            while (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING)
                Thread.sleep(POLL_MS);
        } finally {
            // The source is deleted first because a buffer still attached to a source cannot be
            // deleted.
            AL10.alDeleteSources(source);
            AL10.alDeleteBuffers(buffer);
        }
    }

    /** Opens the default output device with a context current only on this thread, reopening it if it was
        disconnected. */
    private static boolean openDevice() {
        if (device != 0) {
            // 0x313 is ALC_CONNECTED from ALC_EXT_disconnect.
            if (ALC10.alcGetInteger(device, 0x313) != 0) return true;
            closeDevice(); // unplugged between lines
        }

        // A null name opens the default output device.
        long dev = ALC10.alcOpenDevice((java.nio.ByteBuffer) null);
        if (dev == 0) {
            ZallaBex.LOGGER.warn("[TTS] no audio output device");
            return false;
        }

        ALCCapabilities caps = ALC.createCapabilities(dev);
        // A thread-local context is made current only on this thread, so the game's own current
        // context is left untouched. Without the extension no context is created.
        long ctx = caps.ALC_EXT_thread_local_context ? ALC10.alcCreateContext(dev, (java.nio.IntBuffer) null) : 0;
        if (ctx != 0 && EXTThreadLocalContext.alcSetThreadContext(ctx)) {
            // Binds AL function pointers for this thread's context.
            AL.createCapabilities(caps);
            device = dev;
            context = ctx;
            return true;
        }
        // On failure both the context and the device are released, so the next line starts from
        // scratch.
        if (ctx != 0) ALC10.alcDestroyContext(ctx);
        ALC10.alcCloseDevice(dev);
        ZallaBex.LOGGER.warn("[TTS] could not set up an audio context");
        return false;
    }

    private static void closeDevice() {
        if (device == 0) return;
        // Detach the context from this thread before destroying it.
        EXTThreadLocalContext.alcSetThreadContext(0);
        // Clears this thread's AL capabilities along with the thread context.
        AL.setCurrentThread(null);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
        device = 0;
        context = 0;
    }
}
