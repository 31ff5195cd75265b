// Stand-in for Minecraft's EntityGetter: finding players in a level.
package net.minecraft.world.level;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public interface EntityGetter {
    @Nullable
    Player getPlayerByUUID(UUID uuid);
}
