// Stand-in for Mojang's DefaultVertexFormat: the vertex layouts the mod names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Only a name here; the real format lists its position and colour elements.
     */
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
}
