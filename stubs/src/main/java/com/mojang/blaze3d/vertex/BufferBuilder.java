// Stand-in for Mojang's BufferBuilder: counts the vertices added; nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /**
     * Only counts vertices; Minecraft's BufferBuilder also stores each position.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return new MeshData(mode, vertices);
    }
}
