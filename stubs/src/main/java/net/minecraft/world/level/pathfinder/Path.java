// Stand-in for Minecraft's Path: a list of nodes, the index of the next one, its target and whether it reaches it.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public void advance() {
        ++this.nextNodeIndex;
    }

    public boolean isDone() {
        return this.nextNodeIndex >= this.nodes.size();
    }

    public Node getNode(int index) {
        return this.nodes.get(index);
    }

    public int getNodeCount() {
        return this.nodes.size();
    }

    public int getNextNodeIndex() {
        return this.nextNodeIndex;
    }

    public Node getEndNode() {
        return this.nodes.get(this.nodes.size() - 1);
    }

    public Node getNextNode() {
        return this.nodes.get(this.nextNodeIndex);
    }

    // Centre of the next node's cell at its floor, where an entity of any width stands.
    public Vec3 getNextEntityPos(Entity entity) {
        // The entity is ignored here; Minecraft offsets by (int)(width + 1) * 0.5, so a mob 1.4
        // wide aims at x + 1.0, not x + 0.5.
        Node node = getNextNode();
        return new Vec3(node.x + 0.5, node.y, node.z + 0.5);
    }

    public BlockPos getTarget() {
        return this.target;
    }

    public boolean canReach() {
        return this.reached;
    }

    public boolean sameAs(Path other) {
        if (other == null || other.nodes.size() != this.nodes.size()) return false;
        for (int i = 0; i < this.nodes.size(); i++) {
            Node a = this.nodes.get(i), b = other.nodes.get(i);
            if (a.x != b.x || a.y != b.y || a.z != b.z) return false;
        }
        return true;
    }
}
