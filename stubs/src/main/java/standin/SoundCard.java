// Stand-in for the machine's sound card: OpenAL Soft (LWJGL's, for real) writes what it plays to a WAV file through its wave backend.
package standin;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * OpenAL Soft takes its backend from its config file (ALSOFT_CONF), read once a process, so the
 * output file is one per process. Left alone when the environment already chooses a backend.
 */
final class SoundCard {
    // The C library's setenv: OpenAL reads the environment natively, which System.getenv cannot change.
    interface C extends Library {
        int setenv(String name, String value, int overwrite);
    }

    private static Path out;
    // How far !sound has read; the device truncates the file when it opens again.
    private static int read;

    private SoundCard() {
    }

    static synchronized void install() {
        if (out != null || System.getenv("ALSOFT_CONF") != null || System.getenv("ALSOFT_DRIVERS") != null) {
            return;
        }
        try {
            Path dir = Files.createTempDirectory("standin-sound");
            out = dir.resolve("out.wav");
            Path conf = dir.resolve("alsoft.conf");
            // The wave backend is set to one channel of 16-bit samples, and report() relies on
            // this when it reads each two bytes as one sample. A real sound card would play
            // through the system's own device instead.
            Files.writeString(conf, "[general]\ndrivers = wave\nchannels = mono\nsample-type = int16\n\n[wave]\nfile = " + out + "\n");
            Native.load("c", C.class).setenv("ALSOFT_CONF", conf.toString(), 1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // What has been played since the last report: the samples written and their loudest.
    static synchronized String report() {
        if (out == null) {
            return "the system's own sound output is in use";
        }
        if (!Files.exists(out)) {
            return "nothing played yet";
        }
        byte[] wav;
        try {
            wav = Files.readAllBytes(out);
        } catch (IOException e) {
            return "unreadable: " + e.getMessage();
        }
        int data = 12;
        while (data + 8 <= wav.length && !new String(wav, data, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("data")) {
            data += 8 + ByteBuffer.wrap(wav, data + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        int samples = 0;
        int peak = 0;
        int loud = 0;
        int from = read > wav.length ? data + 8 : Math.max(read, data + 8);
        read = wav.length - (wav.length - from) % 2;
        for (int i = from; i + 1 < wav.length; i += 2) {
            int v = Math.abs((short) ((wav[i] & 0xff) | (wav[i + 1] << 8)));
            samples++;
            peak = Math.max(peak, v);
            if (v > 100) {
                loud++;
            }
        }
        return out + ": " + samples + " samples, " + loud + " above silence, peak " + peak;
    }
}
