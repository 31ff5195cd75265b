// Stand-in for Casual Swing's swing seat block: a facing seat that sits a living entity stepping into it on a new seat entity, one sitter a seat.
package euphy.upo.casualswing.content.block;

import euphy.upo.casualswing.CasualSwing;
import euphy.upo.casualswing.content.entity.SwingSeatEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;

public class SwingSeatBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public SwingSeatBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!(entity instanceof LivingEntity) || entity instanceof Player || entity.isPassenger() || occupied(level, pos)) {
            return;
        }
        SwingSeatEntity seat = new SwingSeatEntity(CasualSwing.SWING_SEAT, level);
        seat.setOrigin(pos);
        seat.moveTo(pos.getX() + 0.5, pos.getY() + 0.2, pos.getZ() + 0.5, state.getValue(FACING).toYRot(), 0.0F);
        level.addFreshEntity(seat);
        if (!entity.startRiding(seat)) {
            seat.discard();
        }
    }

    private static boolean occupied(Level level, BlockPos pos) {
        return !level.getEntitiesOfClass(SwingSeatEntity.class, new AABB(pos).inflate(0.5),
                s -> pos.equals(s.getOriginBlockPos()) && !s.getPassengers().isEmpty()).isEmpty();
    }
}
