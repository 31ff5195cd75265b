// Stand-in for Mojang's VertexFormat: a named vertex layout and the primitive modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Only TRIANGLE_STRIP here; the real enum has the other primitive modes too.
     */
    public enum Mode {
        TRIANGLE_STRIP
    }
}
