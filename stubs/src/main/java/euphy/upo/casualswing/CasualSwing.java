// Stand-in for Casual Swing's mod entry: registers the oak swing seat block and the seat entity a sitter rides.
package euphy.upo.casualswing;

import euphy.upo.casualswing.content.block.SwingSeatBlock;
import euphy.upo.casualswing.content.entity.SwingSeatEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class CasualSwing {
    public static final String MOD_ID = "casualswing";
    public static EntityType<SwingSeatEntity> SWING_SEAT;

    public CasualSwing() {
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath(MOD_ID, "oak_swing_seat"),
                new SwingSeatBlock(BlockBehaviour.Properties.of().noCollission().strength(2.0F)));
        SWING_SEAT = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath(MOD_ID, "swing_seat"),
                EntityType.Builder.<SwingSeatEntity>of(SwingSeatEntity::new, MobCategory.MISC).sized(0.5F, 0.3F).build("swing_seat"));
    }
}
