// Stand-in for Minecraft's NodeEvaluator: door/float settings and the cell classification a path finder asks for.
package net.minecraft.world.level.pathfinder;

public abstract class NodeEvaluator {
    protected boolean canPassDoors;
    protected boolean canOpenDoors;
    protected boolean canFloat;

    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canPassDoors() {
        return this.canPassDoors;
    }

    public boolean canOpenDoors() {
        return this.canOpenDoors;
    }

    public boolean canFloat() {
        return this.canFloat;
    }
}
