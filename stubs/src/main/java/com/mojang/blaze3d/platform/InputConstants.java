// Stand-in for Mojang's InputConstants: key actions, key types and the held-key query.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public class InputConstants {
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Whether a key is held; the stand-in has no keyboard, so a key counts as held while a mapping bound to it is down. */
    public static boolean isKeyDown(long window, int key) {
        // The window argument is ignored, unlike the real method, which asks GLFW for the key's
        // state in that window.
        Key wanted = Type.KEYSYM.getOrCreate(key);
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (mapping.getKey() == wanted && mapping.isDown()) {
                return true;
            }
        }
        return false;
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
