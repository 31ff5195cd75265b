// Stand-in for Minecraft's KeyMapping: a named binding with a held flag and a click counter.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        ALL.put(name, this);
    }

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode,
                      String category) {
        // The conflict context is dropped in this stub; NeoForge's KeyMapping stores it to decide
        // which mappings on one key conflict.
        this(name, type, keyCode, category);
    }

    /** A press of the key: counts a click on every mapping bound to it. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key == key) {
                mapping.clickCount++;
            }
        }
    }

    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key == key) {
                mapping.setDown(held);
            }
        }
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean matches(int keysym, int scancode) {
        return keysym == InputConstants.UNKNOWN.getValue()
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }
}
