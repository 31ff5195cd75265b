// Stand-in for Minecraft's Level: a plain block map (air by default), block entities, chunks and an entity list.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.damageSources = new DamageSources(registryAccess);
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    // Only the nether has a ceiling.
    public DimensionType dimensionType() {
        return new DimensionType(dimension == NETHER);
    }

    // Build height: the nether spans 0..256, other dimensions -64..320.
    public int getMinBuildHeight() {
        // The End also gets -64..320 here; Minecraft's End spans 0..256 like the nether.
        return dimension == NETHER ? 0 : -64;
    }

    public int getMaxBuildHeight() {
        return dimension == NETHER ? 256 : 320;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    public int getSeaLevel() {
        return dimension == NETHER ? 32 : 63;
    }

    // Blocks.

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside build height this still gives plain air; Minecraft answers void air there.
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    // The block entities whose block gives them a ticker, each with it (Level.tickBlockEntities).
    protected void tickBlockEntities() {
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (!be.isRemoved() && be.getBlockState().getBlock() instanceof EntityBlock entityBlock) {
                tickOne(entityBlock, be);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickOne(EntityBlock block, T be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, be.getBlockState(), (BlockEntityType<T>) be.getType());
        if (ticker != null) {
            ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
        }
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /**
     * flags and recursionLeft change nothing here; Minecraft uses them to pick neighbour updates
     * and client sync, and also runs the old state's onRemove and the new state's onPlace.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        BlockPos key = pos.immutable();
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        BlockEntity existing = blockEntities.get(key);
        if (existing != null && old.getBlock() != state.getBlock()) {
            existing.setRemoved();
            blockEntities.remove(key);
            existing = null;
        }
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(key, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(key, created);
            }
        }
        getChunkAt(key).setUnsaved(true);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity) {
        return destroyBlock(pos, dropBlock, entity, 512);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            BlockEntity blockEntity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, blockEntity, entity, ItemStack.EMPTY);
        }
        // Always leaves air here; Minecraft leaves the block's fluid, so a waterlogged block turns
        // into water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3, recursionLeft);
    }

    // Top of the column: the first y above the highest block the heightmap type counts.
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The chunk is always created and any x and z accepted here; Minecraft gives the min build
        // height for an unloaded chunk and sea level + 1 beyond the world's coordinate limit.
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
    }

    // Chunks.

    public abstract ChunkSource getChunkSource();

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    // Biomes set by /fillbiome, per 4x4x4 cell (as Minecraft stores them); elsewhere the dimension's own biome.
    private final java.util.Map<Long, ResourceKey<Biome>> biomeCells = new java.util.HashMap<>();

    public void setBiome(BlockPos pos, ResourceKey<Biome> key) {
        biomeCells.put(BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2), key);
    }

    // The biome at a position: one set by /fillbiome, else one per dimension (plains in the overworld, nether wastes in the nether).
    public Holder<Biome> getBiome(BlockPos pos) {
        // Reads the exact 4x4x4 cell here; Minecraft's biome lookup adds a noise offset, so a
        // position near a cell edge may read a neighbouring cell.
        ResourceKey<Biome> key = biomeCells.get(BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2));
        if (key == null) {
            key = dimension == NETHER ? Biomes.NETHER_WASTES : dimension == END ? Biomes.THE_END : Biomes.PLAINS;
        }
        return registryAccess.registryOrThrow(Registries.BIOME).getHolderOrThrow(key);
    }

    // Entities.

    public boolean addFreshEntity(Entity entity) {
        // Only the same object is refused here; Minecraft's entity manager also refuses a
        // different entity whose UUID is already present.
        if (entity.isRemoved() || entities.contains(entity)) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            // Only whole entities are returned here; Minecraft's version also returns matching
            // parts of multipart entities such as the ender dragon.
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && predicate.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            T cast = test.tryCast(e);
            if (cast != null && !e.isRemoved() && e.getBoundingBox().intersects(box) && predicate.test(cast)) {
                out.add(cast);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) {
        return getEntitiesOfClass(clazz, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(clazz), box, predicate);
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.getId() == id && !e.isRemoved()) {
                return e;
            }
        }
        return null;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof Player p && !p.isRemoved()) {
                out.add(p);
            }
        }
        return out;
    }

    @Nullable
    @Override
    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) {
            if (uuid.equals(p.getUUID())) {
                return p;
            }
        }
        return null;
    }

    @Nullable
    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    // Nearest player within distance (negative: any distance); creative players count only when asked.
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        Player best = null;
        double bestSq = -1;
        for (Player p : players()) {
            if (p.isSpectator() || (!creativePlayers && p.isCreative())) {
                continue;
            }
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && (bestSq < 0 || d < bestSq)) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    // Time and weather.

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public int getMoonPhase() {
        return (int) Math.floorMod(dayTime / 24000L, 8L);
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return raining && thundering;
    }

    // Effects nobody reads back: sounds, particles, level events, game events, scheduled ticks.

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }
}
