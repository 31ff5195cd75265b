// Stand-in for Pat Pat's client manager: starts a pat animation on an entity and keeps the running ones.
package net.lopymine.patpat.client.manager;

import net.lopymine.patpat.client.config.resourcepack.PlayerConfig;
import net.lopymine.patpat.entity.PatEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public final class PatPatClientManager {
    private static final int PAT_TICKS = 8;
    private static final List<PatEntity> PATS = new ArrayList<>();

    private PatPatClientManager() {
    }

    public static PatEntity pat(LivingEntity entity, PlayerConfig whoPatted) {
        PATS.removeIf(p -> !p.tick());
        PatEntity pat = new PatEntity(entity, whoPatted, PAT_TICKS);
        PATS.add(pat);
        System.out.println("[patpat] " + whoPatted.name() + " pats " + entity.getName().getString());
        return pat;
    }
}
