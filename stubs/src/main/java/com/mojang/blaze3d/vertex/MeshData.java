// Stand-in for Mojang's MeshData: a finished batch of vertices (only counted here).
package com.mojang.blaze3d.vertex;

public class MeshData {
    private final VertexFormat.Mode mode;
    private final int vertexCount;

    MeshData(VertexFormat.Mode mode, int vertexCount) {
        this.mode = mode;
        this.vertexCount = vertexCount;
    }
}
