package com.zallabex.perception;

import com.zallabex.ai.actions.CookGoal;
import com.zallabex.ai.actions.PourDrinkGoal;
import com.zallabex.ai.actions.ServeFeastGoal;
import com.zallabex.companion.CompanionData;
import com.zallabex.compat.AccessoriesCompat;
import com.zallabex.compat.MelodiesCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.music.Ensemble;
import com.zallabex.net.Models;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Builds {@link Models.Environment} snapshots (weather, time, biome, shelter,
 * nearby hostiles, player and companion state) for dialogue contexts.
 */
public final class EnvironmentSampler {
    /**
     * Inflates a one-block box by 16 on every side, giving a 33-block cube. Corners beyond 16
     * blocks straight-line distance still count.
     */
    private static final double HOSTILE_SCAN_RADIUS = 16.0;
    /** Max blocks above {@code pos} probed for overhead leaves/logs. */
    private static final int SHELTER_SCAN_HEIGHT = 24;
    /** Below sea level minus this depth, a covered spot counts as underground. */
    private static final int UNDERGROUND_DEPTH_MARGIN = 4;

    private EnvironmentSampler() {}

    /**
     * Full sampler for player-centered contexts: combines the world snapshot around
     * the player with player and companion specifics.
     */
    public static Models.Environment sample(Level level, Player player, WhispersEntity companion) {
        Models.Environment env = new Models.Environment();
        env.biome = biomeShortName(level, player);
        env.dimension = dimensionShortName(level);
        env.moonPhase = level.getMoonPhase();
        env.isRaining = level.isRaining();
        env.isThundering = level.isThundering();
        // Tick within the day (0 to 23999) and whole days elapsed: day time 50000 gives time 2000,
        // day 2.
        env.time = (int) (level.getDayTime() % 24000L);
        env.day = (int) (level.getDayTime() / 24000L);
        env.canSeeSky = level.canSeeSky(player.blockPosition());
        env.shelter = classifyShelter(level, player.blockPosition());
        env.nearbyHostiles = countNearbyHostiles(level, player);
        env.nearbyHostileTypes = nearbyHostileKinds(level, player);

        // Rounding up keeps a living player with 0.5 health from reading as 0.
        env.playerHealth = (int) Math.ceil(player.getHealth());
        env.playerMaxHealth = (int) Math.ceil(player.getMaxHealth());
        env.playerArmorScore = player.getArmorValue();
        // Tell the model which game mode the player is in.
        if (player instanceof ServerPlayer sp) {
            // For a non-server player, gameMode keeps its default.
            env.gameMode = sp.gameMode.getGameModeForPlayer().getName();
        }

        Entity vehicle = companion.getVehicle();
        if (vehicle != null) {
            env.ridingVehicle = true;
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType());
            env.vehicleType = key.getPath();
            env.sharingVehicle = player.getVehicle() == vehicle;
        }

        // Whether Whispers is seated and what he's carrying and wearing.
        env.companionSeated = companion.isSeated();
        env.companionInventory = sampleCompanionInventory(companion);
        env.companionWearing = AccessoriesCompat.getEquippedNames(companion);

        // Instruments available from the Melodies integration, or null when none.
        List<String> instruments = MelodiesCompat.allInstrumentIds();
        // An empty instrument list is sent as null, not as an empty list.
        env.musicInstruments = instruments.isEmpty() ? null : instruments;
        // Current music state of the companion and the player.
        env.companionMusic = companion.musicState();
        env.playerMusic = Ensemble.describe(player);

        // Kitchen, feast and tavern readiness around the companion.
        env.kitchen = CookGoal.sampleKitchen(companion);
        env.feast = ServeFeastGoal.sampleFeast(companion);
        env.tavern = PourDrinkGoal.sampleTavern(companion);
        return env;
    }

    /**
     * Smaller sampler centered on the companion: world facts around the companion's
     * position, the player's health, armor and game mode, and the companion's
     * inventory and worn accessories.
     */
    public static Models.Environment sampleAroundCompanion(Level level, Player player, WhispersEntity companion) {
        Models.Environment env = new Models.Environment();
        BlockPos pos = companion.blockPosition();
        // Biome, sky and shelter are taken at the companion's position, not the player's.
        env.biome = biomeAt(level, pos);
        env.dimension = dimensionShortName(level);
        env.moonPhase = level.getMoonPhase();
        env.isRaining = level.isRaining();
        env.isThundering = level.isThundering();
        env.time = (int) (level.getDayTime() % 24000L);
        env.day = (int) (level.getDayTime() / 24000L);
        env.canSeeSky = level.canSeeSky(pos);
        env.shelter = classifyShelter(level, pos);
        // Counted around the companion, but hostility is judged against the player. Hostile kinds,
        // vehicle, seating, music and kitchen fields stay unset in this sampler.
        env.nearbyHostiles = countNearbyHostilesAt(level, pos, player);
        // Vehicle fields are not populated here.
        env.playerHealth = (int) Math.ceil(player.getHealth());
        env.playerMaxHealth = (int) Math.ceil(player.getMaxHealth());
        env.playerArmorScore = player.getArmorValue();
        if (player instanceof ServerPlayer sp) {
            env.gameMode = sp.gameMode.getGameModeForPlayer().getName();
        }
        // Companion's own live inventory + worn accessories.
        env.companionInventory = sampleCompanionInventory(companion);
        env.companionWearing = AccessoriesCompat.getEquippedNames(companion);
        return env;
    }

    /**
     * Compact "name xN, ..." summary of the companion's main inventory slots (5–40),
     * or null if there is no persistent inventory to read. Identical items are
     * merged, sorted by count, and the output is capped at 20 entries.
     */
    private static String sampleCompanionInventory(@Nullable WhispersEntity companion) {
        // Null means the inventory can't be read (client side or no owner). An empty string means
        // it was read and slots 5 to 40 hold nothing.
        if (companion == null || companion.level().isClientSide() || companion.ownerId() == null) return null;
        CompanionInventory inv = CompanionData.of(companion).getInventory();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int slot = 5; slot < 41; slot++) {
            ItemStack stack = inv.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
            // Stacks merge by item path alone: 64 stone in slot 5 and 10 in slot 9 give "stone
            // x74". Items from different namespaces with the same path also merge.
            counts.merge(path, stack.getCount(), Integer::sum);
        }
        if (counts.isEmpty()) return "";
        return counts.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .limit(20)
                .map(e -> e.getKey() + " x" + e.getValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * Sample the home context: where the player is, where home is, and the source.
     */
    public static Models.HomeContext sampleHomeContext(WhispersEntity entity, ServerPlayer player) {
        Models.HomeContext ctx = new Models.HomeContext();
        ctx.playerPosition = positionOf(player.blockPosition(), player.level().dimension().location());
        WhispersEntity.HomeResolution home = entity.resolveHome(player);
        if (home == null) {
            // No known home: only ctx.playerPosition is populated.
            return ctx;
        }
        ctx.home = positionOf(home.pos(), home.dim());
        ctx.source = home.source();
        ResourceLocation playerDim = player.level().dimension().location();
        // When dimensions differ, distance is left unset.
        ctx.crossDimension = !playerDim.equals(home.dim());
        if (!ctx.crossDimension) {
            // Measured from the player's exact position to the home block's integer corner, not
            // its centre.
            double dx = home.pos().getX() - player.getX();
            double dy = home.pos().getY() - player.getY();
            double dz = home.pos().getZ() - player.getZ();
            ctx.distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return ctx;
    }

    /**
     * Per-category block census around the player, captured by {@code SurroundingsCensus}.
     */
    public static Models.SurroundingsCensus sampleSurroundingsCensus(ServerPlayer player) {
        Models.SurroundingsCensus census = new Models.SurroundingsCensus();
        // On a non-server level, categories stay unset.
        if (player.level() instanceof ServerLevel serverLevel) {
            census.categories = SurroundingsCensus.capture(serverLevel, player.blockPosition());
        }
        return census;
    }

    private static Models.Position positionOf(BlockPos pos, ResourceLocation dim) {
        Models.Position p = new Models.Position();
        p.x = pos.getX();
        p.y = pos.getY();
        p.z = pos.getZ();
        p.dim = dim.toString();
        return p;
    }

    /**
     * Bucketed proximity: {@code "Close"} under 6 blocks, {@code "Visible"} under 32,
     * {@code "Far"} otherwise.
     */
    public static String proximityBucket(double distance) {
        // Boundaries fall into the farther bucket: exactly 6.0 is "Visible" and exactly 32.0 is
        // "Far".
        if (distance < 6.0) return "Close";
        if (distance < 32.0) return "Visible";
        return "Far";
    }

    private static String classifyShelter(Level level, BlockPos pos) {
        if (level.canSeeSky(pos)) return "open";
        // Check for overhead leaves/logs, not just any roof — a plain solid ceiling
        // overhead (a cave, a house) keeps reading as "covered".
        int surfaceY = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING,
                pos.getX(), pos.getZ());
        // The scan stops at the motion-blocking surface or 24 blocks up, whichever is lower.
        int scanTop = Math.min(pos.getY() + SHELTER_SCAN_HEIGHT, surfaceY);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Starts two blocks up, skipping pos and pos+1.
        for (int y = pos.getY() + 2; y <= scanTop; y++) {
            BlockState state =
                    level.getBlockState(cursor.set(pos.getX(), y, pos.getZ()));
            // Only the first non-air block decides: foliage gives "under_trees", anything else
            // ends the scan.
            if (state.isAir()) continue;
            if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) {
                return "under_trees";
            }
            break; // a solid non-foliage block above: plain enclosed space, not under trees
        }
        // Covered and well below sea level counts as underground.
        if (pos.getY() < level.getSeaLevel() - UNDERGROUND_DEPTH_MARGIN) return "underground";
        return "covered";
    }

    private static String biomeAt(Level level, BlockPos pos) {
        Holder<Biome> holder = level.getBiome(pos);
        // A biome holder without a registry key reads as "unknown".
        ResourceLocation key = holder.unwrapKey().map(k -> k.location()).orElse(null);
        return key != null ? key.getPath() : "unknown";
    }

    private static String biomeShortName(Level level, Player player) {
        return biomeAt(level, player.blockPosition());
    }

    private static String dimensionShortName(Level level) {
        ResourceLocation key = level.dimension().location();
        return key.getPath();
    }

    private static int countNearbyHostilesAt(Level level, BlockPos center, Player player) {
        AABB box = new AABB(center).inflate(HOSTILE_SCAN_RADIUS);
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && ThreatSense.isHostile(m, player));
        return mobs.size();
    }

    private static int countNearbyHostiles(Level level, Player player) {
        return countNearbyHostilesAt(level, player.blockPosition(), player);
    }

    /** Per-kind hostile census around the player, sorted most-numerous first. */
    private static @Nullable List<Models.HostileKind> nearbyHostileKinds(Level level, Player player) {
        AABB box = new AABB(player.blockPosition()).inflate(HOSTILE_SCAN_RADIUS);
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Same box and hostility test as countNearbyHostilesAt, here grouped by entity type.
        for (Mob m : level.getEntitiesOfClass(Mob.class, box,
                mm -> mm.isAlive() && ThreatSense.isHostile(mm, player))) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(m.getType());
            // Vanilla ids are shortened to their path; modded ids keep the namespace, so "zombie"
            // and "othermod:zombie" stay separate.
            String id = key.getNamespace().equals("minecraft") ? key.getPath() : key.toString();
            counts.merge(id, 1, Integer::sum);
        }
        // Returns null rather than an empty list when no hostile is near.
        if (counts.isEmpty()) return null;
        return counts.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .map(e -> new Models.HostileKind(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }
}
