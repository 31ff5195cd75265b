// Stand-in for Minecraft's Sensing: the mob's line-of-sight checks, remembered for the rest of the tick.
package net.minecraft.world.entity.ai.sensing;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;
    private final IntSet seen = new IntOpenHashSet();
    private final IntSet unseen = new IntOpenHashSet();

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public void tick() {
        this.seen.clear();
        this.unseen.clear();
    }

    public boolean hasLineOfSight(Entity entity) {
        int id = entity.getId();
        if (this.seen.contains(id)) return true;
        if (this.unseen.contains(id)) return false;
        boolean visible = this.mob.hasLineOfSight(entity);
        (visible ? this.seen : this.unseen).add(id);
        return visible;
    }
}
