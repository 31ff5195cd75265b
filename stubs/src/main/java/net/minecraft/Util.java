// Stand-in for Minecraft's Util: monotonic millisecond clock and the host OS.
package net.minecraft;

import java.util.Locale;

public class Util {
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static Util.OS getPlatform() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return Util.OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return Util.OS.OSX;
        }
        if (name.contains("solaris") || name.contains("sunos")) {
            return Util.OS.SOLARIS;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return Util.OS.LINUX;
        }
        return Util.OS.UNKNOWN;
    }

    public enum OS {
        LINUX,
        SOLARIS,
        WINDOWS,
        OSX,
        UNKNOWN
    }
}
