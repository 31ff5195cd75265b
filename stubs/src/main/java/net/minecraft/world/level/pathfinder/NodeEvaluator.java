// Stand-in for Minecraft's NodeEvaluator: door settings and the cell classification a path finder asks for.
package net.minecraft.world.level.pathfinder;

public abstract class NodeEvaluator {
    protected boolean canPassDoors;
    protected boolean canOpenDoors;

    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public boolean canOpenDoors() {
        return this.canOpenDoors;
    }
}
