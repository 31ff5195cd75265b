// Stand-in for Minecraft's ServerLevel: the server side of a dimension; ticks its entities, keeps its saved data.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    @Nullable
    private BlockPos spawnPos;

    // The dimension's files live in the world folder (the overworld) or DIM-1 / DIM1 / dimensions/<ns>/<path>.
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path worldFolder) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        Path folder = dimension == Level.OVERWORLD ? worldFolder
                : dimension == Level.NETHER ? worldFolder.resolve("DIM-1")
                : dimension == Level.END ? worldFolder.resolve("DIM1")
                : worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        File dataFolder = folder.resolve("data").toFile();
        this.chunkSource = new ServerChunkCache(this, new DimensionDataStorage(dataFolder, server.registryAccess()));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return chunkSource.getDataStorage();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof ServerPlayer p && !p.isRemoved()) {
                out.add(p);
            }
        }
        return out;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) {
            if (uuid.equals(e.getUUID()) && !e.isRemoved()) {
                return e;
            }
        }
        return null;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            T cast = test.tryCast(e);
            if (cast != null && !e.isRemoved() && predicate.test(cast)) {
                out.add(cast);
            }
        }
        return out;
    }

    // Entities arriving from another dimension join like fresh ones.
    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    // The player leaves this level's entity list (the player object itself lives on).
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        entities.remove(player);
    }

    // Where players spawn: set by the launcher, else the top of the column at 0,0.
    public BlockPos getSharedSpawnPos() {
        if (spawnPos == null) {
            return new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        }
        return spawnPos;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        // The angle is dropped; the real level keeps it as the spawn angle.
        this.spawnPos = pos.immutable();
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    // For the host: the world's saved clock, read back from level.dat at start.
    public void setGameTime(long time) {
        this.gameTime = time;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // clearTime and weatherTime are dropped; the real level stores both as the weather
        // countdowns.
        this.raining = raining;
        this.thundering = thundering;
    }

    // Particles reach the players within 32 blocks; returns how many that is.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        // Only counts: no packet reaches any player, unlike the real level, which sends each
        // nearby player a particle packet.
        int sent = 0;
        for (ServerPlayer player : players()) {
            if (player.distanceToSqr(x, y, z) < 32 * 32) {
                sent++;
            }
        }
        return sent;
    }

    /**
     * Empty here; the real level sends the crack progress to nearby players.
     */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    // Nearest matching biome, sampled on a grid growing outward from the origin (xz rings, then y).
    @Nullable
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> filter, BlockPos origin, int radius,
                                                           int horizontalStep, int verticalStep) {
        int yMin = getMinBuildHeight();
        int yMax = getMaxBuildHeight() - 1;
        int steps = Math.floorDiv(radius, Math.max(1, horizontalStep));
        int vStep = Math.max(1, verticalStep);
        for (int ring = 0; ring <= steps; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int x = origin.getX() + dx * horizontalStep;
                    int z = origin.getZ() + dz * horizontalStep;
                    for (int dy = 0; origin.getY() - dy >= yMin || origin.getY() + dy <= yMax; dy += vStep) {
                        for (int sign = -1; sign <= 1; sign += 2) {
                            int y = origin.getY() + sign * dy;
                            if ((dy == 0 && sign > 0) || y < yMin || y > yMax) {
                                continue;
                            }
                            BlockPos pos = new BlockPos(x, y, z);
                            Holder<Biome> biome = getBiome(pos);
                            if (filter.test(biome)) {
                                return Pair.of(pos, biome);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private int sleepTicks;

    // One server tick of this dimension: time, then every entity not riding another (riders tick with their vehicle).
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        // Advances with no daylight-cycle game rule check, unlike the real level.
        dayTime++;
        // Every player asleep for 100 ticks: the night is skipped to the next morning and they wake.
        List<ServerPlayer> sleepers = players();
        // Spectators must sleep too and weather is left as it is; the real level leaves spectators
        // out of the count and clears the weather when it skips the night.
        sleepTicks = !sleepers.isEmpty() && sleepers.stream().allMatch(ServerPlayer::isSleeping) ? sleepTicks + 1 : 0;
        if (sleepTicks >= 100) {
            dayTime = dayTime + 24000L - Math.floorMod(dayTime, 24000L);
            sleepers.forEach(ServerPlayer::stopSleeping);
            sleepTicks = 0;
        }
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                tickNonPassenger(entity);
            }
        }
        entities.removeIf(Entity::isRemoved);
        tickBlockEntities();
    }

    private void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        entity.tick();
        for (Entity passenger : entity.getPassengers()) {
            tickPassenger(entity, passenger);
        }
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            return;
        }
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        passenger.rideTick();
        for (Entity next : passenger.getPassengers()) {
            tickPassenger(passenger, next);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
