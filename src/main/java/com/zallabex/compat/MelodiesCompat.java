package com.zallabex.compat;

import com.zallabex.ZallaBex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * The door to Immersive Melodies. Nothing here is typed against the mod
 * directly: classes are resolved by name and symbols pulled out by
 * reflection once. If anything has moved, {@link #isAvailable()} goes false
 * and music is off.
 */
public final class MelodiesCompat {
    /**
     * Mod id used for the loaded check, the version lookup, and as the only namespace for
     * instrument ids.
     */
    public static final String MOD_ID = "immersive_melodies";

    /**
     * Null until the first isAvailable() call, then fixed for the session.
     */
    private static Boolean available;

    // Resolved symbols; meaningful only when available
    private static Class<?> instrumentItemClass;
    private static Constructor<?> noteCtor;
    private static Constructor<?> trackCtor;
    private static Constructor<?> melodyCtor;
    private static Method registerMelody;     // ServerMelodyManager.registerMelody(RL, Melody)
    private static Method deleteMelody;       // ServerMelodyManager.deleteMelody(RL)
    private static Method play;               // InstrumentItem.play(ItemStack, RL, Level, Entity)
    private static Method getIndex;           // ServerMelodyManager.getIndex()
    private static Method indexMelodies;      // CustomServerMelodiesIndex.getMelodies()
    private static Method descriptorName;     // MelodyDescriptor.getName()

    // the component API, resolved separately so a failure here only turns off
    // ensemble playing, never the instrument
    private static Boolean ensemble;
    private static DataComponentType<Boolean> playingType;
    private static DataComponentType<ResourceLocation> melodyType;
    private static DataComponentType<Long> startTimeType;
    private static DataComponentType<Long> pausedTimeType;
    private static DataComponentType<List<Integer>> tracksType;
    private static Method getMelody;          // ServerMelodyManager.getMelody(RL)
    private static Method datapackMelodies;   // ServerMelodyManager.getDatapackMelodies()
    private static Method melodyTracks;       // Melody.getTracks()
    private static Method lazyDescriptor;     // LazyMelody.getDescriptor()

    /** one track of a melody, plain data */
    public record TrackData(String name, List<int[]> notes) {}

    /**
     * What an entity's held instrument is playing: which melody, its start
     * time, which tracks, and the instrument's item id.
     */
    public record Playing(ResourceLocation melody, long startTime, List<Integer> tracks, @Nullable String instrument) {
        @Nullable
        public String instrument() {
            return instrument;
        }
    }

    /** Track counts per melody, cached once read. */
    private static final Map<ResourceLocation, Integer> TRACK_COUNTS = new HashMap<>();

    private MelodiesCompat() {}

    public static boolean isAvailable() {
        // Detection runs once, on first use; every public entry point funnels through here.
        if (available == null) {
            if (!ModList.get().isLoaded(MOD_ID)) {
                available = false;
                ZallaBex.LOGGER.info("[Whispers][melodies] Immersive Melodies not installed, music is off");
            } else {
                try {
                    resolve();
                    // Set true only after every symbol has resolved. A half-finished resolve
                    // leaves some fields filled in but keeps music off.
                    available = true;
                    String version = ModList.get().getModContainerById(MOD_ID)
                            .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
                    ZallaBex.LOGGER.info("[Whispers][melodies] Immersive Melodies {} detected", version);
                } catch (Exception e) {
                    available = false;
                    ZallaBex.LOGGER.warn("[Whispers][melodies] Immersive Melodies found but its API did not match, music is off: {}", e.toString());
                }
            }
        }
        return available;
    }

    private static void resolve() throws Exception {
        // Class and member names must match exactly. Any missing one throws, and isAvailable()
        // turns it into "music off".
        instrumentItemClass = Class.forName("immersive_melodies.item.InstrumentItem");
        Class<?> note = Class.forName("immersive_melodies.resources.Note");
        Class<?> track = Class.forName("immersive_melodies.resources.Track");
        Class<?> melody = Class.forName("immersive_melodies.resources.Melody");
        Class<?> manager = Class.forName("immersive_melodies.resources.ServerMelodyManager");

        // Note takes five ints, so every int[] passed to register() needs at least five entries.
        noteCtor = note.getConstructor(int.class, int.class, int.class, int.class, int.class);
        trackCtor = track.getConstructor(String.class, List.class);
        melodyCtor = melody.getConstructor(String.class, List.class);
        registerMelody = manager.getMethod("registerMelody", ResourceLocation.class, melody);
        deleteMelody = manager.getMethod("deleteMelody", ResourceLocation.class);
        play = instrumentItemClass.getMethod("play", ItemStack.class, ResourceLocation.class, Level.class, Entity.class);
        getIndex = manager.getMethod("getIndex");
        // Nested class, so it is looked up by its binary name with '$'.
        indexMelodies = Class.forName("immersive_melodies.resources.ServerMelodyManager$CustomServerMelodiesIndex").getMethod("getMelodies");
        descriptorName = Class.forName("immersive_melodies.resources.MelodyDescriptor").getMethod("getName");
    }

    // ── the whole library ──────────────────────────────────────────

    /**
     * Every custom melody on this world with its display name, read from
     * the melody index.
     */
    public static Map<ResourceLocation, String> customMelodies() {
        // A fresh map on every call. It is empty when the mod is absent or the index cannot be
        // read.
        Map<ResourceLocation, String> out = new HashMap<>();
        if (!isAvailable()) return out;
        try {
            // getIndex is static, so it is invoked with a null receiver.
            Map<?, ?> index = (Map<?, ?>) indexMelodies.invoke(getIndex.invoke(null));
            for (Map.Entry<?, ?> e : index.entrySet()) {
                // Keys that are not ResourceLocations are skipped.
                if (!(e.getKey() instanceof ResourceLocation id)) continue;
                Object name = e.getValue() == null ? null : descriptorName.invoke(e.getValue());
                // A missing descriptor or name becomes "". melodyName() treats a blank name as "no
                // custom name".
                out.put(id, name == null ? "" : name.toString());
            }
        } catch (Exception e) {
            ZallaBex.LOGGER.warn("[Whispers][melodies] could not read the melody index: {}", e.toString());
        }
        return out;
    }

    // ── instruments ────────────────────────────────────────────────

    public static boolean isInstrument(ItemStack stack) {
        // The empty check comes first, so empty hands never trigger mod detection. The
        // availability check guards instrumentItemClass from being null.
        return !stack.isEmpty() && isAvailable() && instrumentItemClass.isInstance(stack.getItem());
    }

    /** whether either hand holds an instrument */
    public static boolean holdsInstrument(LivingEntity entity) {
        for (ItemStack stack : entity.getHandSlots()) {
            if (isInstrument(stack)) return true;
        }
        return false;
    }

    /** the instrument's item path, or null when the stack is no instrument */
    @Nullable
    public static String instrumentId(ItemStack stack) {
        if (!isInstrument(stack)) return null;
        // The namespace is dropped. newInstrument() rebuilds the id under MOD_ID.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }

    /** ids of all installed Immersive Melodies instruments — empty when the mod is absent. */
    private static List<String> allIds;

    public static List<String> allInstrumentIds() {
        if (!isAvailable()) return List.of();
        // Built once from the item registry on first call and never rebuilt, so the registry must
        // be complete by then.
        if (allIds == null) {
            List<String> ids = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                if (instrumentItemClass.isInstance(item)) {
                    ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
                    if (MOD_ID.equals(key.getNamespace())) ids.add(key.getPath());
                }
            }
            allIds = List.copyOf(ids);
        }
        return allIds;
    }

    /** a fresh instrument stack for the given id, or empty when it is unknown here */
    public static ItemStack newInstrument(@Nullable String id) {
        if (!isAvailable() || id == null) return ItemStack.EMPTY;
        // tryBuild returns null for a path with characters a ResourceLocation rejects.
        ResourceLocation key = ResourceLocation.tryBuild(MOD_ID, id);
        if (key == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(key);
        // An unknown key yields air from the registry rather than null, hence the AIR check.
        return item == Items.AIR || !instrumentItemClass.isInstance(item) ? ItemStack.EMPTY : new ItemStack(item);
    }

    // ── melodies ───────────────────────────────────────────────────

    /**
     * A melody id under {@code player:}, built from the player's name and the
     * song id, with anything outside {@code [a-z0-9/._-]} replaced by {@code _}.
     */
    public static ResourceLocation playerMelodyId(ServerPlayer player, String songId) {
        // ROOT locale keeps lowercasing independent of the server's language.
        String name = player.getGameProfile().getName().toLowerCase(Locale.ROOT);
        // Example: player "Steve", song "My Song!" gives "steve/koa_my_song_". '/' is kept, so a
        // '/' in the song id adds path segments.
        String path = (name + "/koa_" + songId.toLowerCase(Locale.ROOT)).replaceAll("[^a-z0-9/._-]", "_");
        return ResourceLocation.fromNamespaceAndPath("player", path);
    }

    public static boolean register(ResourceLocation id, String name, List<TrackData> tracks) {
        if (!isAvailable()) return false;
        try {
            List<Object> trackObjects = new ArrayList<>();
            for (TrackData track : tracks) {
                List<Object> notes = new ArrayList<>(track.notes().size());
                for (int[] n : track.notes()) {
                    // A short int[] throws here. The whole registration then fails and nothing is
                    // registered.
                    notes.add(noteCtor.newInstance(n[0], n[1], n[2], n[3], n[4]));
                }
                trackObjects.add(trackCtor.newInstance(track.name(), notes));
            }
            registerMelody.invoke(null, id, melodyCtor.newInstance(name, trackObjects));
            TRACK_COUNTS.remove(id);
            return true;
        } catch (Exception e) {
            ZallaBex.LOGGER.warn("[Whispers][melodies] could not register {}: {}", id, e.toString());
            return false;
        }
    }

    /** Forgets the cached track count and deletes the melody; failures are only logged. */
    public static void delete(ResourceLocation id) {
        if (!isAvailable()) return;
        // The cache is cleared before the delete is attempted, so even a failed delete forces a
        // fresh read next time.
        TRACK_COUNTS.remove(id);
        try {
            deleteMelody.invoke(null, id);
        } catch (Exception e) {
            ZallaBex.LOGGER.warn("[Whispers][melodies] could not delete {}: {}", id, e.toString());
        }
    }

    /** starts the melody on the instrument, played by the performer */
    public static boolean startPlaying(ItemStack instrument, ResourceLocation melody, Level level, Entity performer) {
        if (!isInstrument(instrument)) return false;
        try {
            // play is an instance method of the item, so the item is the receiver and the stack is
            // the first argument.
            play.invoke(instrument.getItem(), instrument, melody, level, performer);
            return true;
        } catch (Exception e) {
            ZallaBex.LOGGER.warn("[Whispers][melodies] could not start {}: {}", melody, e.toString());
            return false;
        }
    }

    // ── following someone else's playing (ensemble) ──

    /** is the component API there at all (false means: no ensemble playing, instruments still fine) */
    public static boolean ensembleAvailable() {
        // Resolved once and independently of isAvailable(), which must be true first.
        if (ensemble == null) {
            if (!isAvailable()) {
                ensemble = false;
            } else {
                try {
                    resolveEnsemble();
                    ensemble = true;
                } catch (Exception e) {
                    ensemble = false;
                    ZallaBex.LOGGER.warn("[Whispers][melodies] instrument data did not match, playing together is off: {}", e.toString());
                }
            }
        }
        return ensemble;
    }

    /**
     * component() checks only that the field is a DataComponentType. The value types in these
     * casts are not verified and would fail only when values are read.
     */
    @SuppressWarnings("unchecked")
    private static void resolveEnsemble() throws Exception {
        playingType = (DataComponentType<Boolean>) component("PLAYING");
        melodyType = (DataComponentType<ResourceLocation>) component("MELODY");
        startTimeType = (DataComponentType<Long>) component("START_TIME");
        pausedTimeType = (DataComponentType<Long>) component("PAUSED_TIME");
        tracksType = (DataComponentType<List<Integer>>) component("TRACKS");
        Class<?> manager = Class.forName("immersive_melodies.resources.ServerMelodyManager");
        getMelody = manager.getMethod("getMelody", ResourceLocation.class);
        datapackMelodies = manager.getMethod("getDatapackMelodies");
        melodyTracks = Class.forName("immersive_melodies.resources.Melody").getMethod("getTracks");
        lazyDescriptor = Class.forName("immersive_melodies.resources.MelodyLoader$LazyMelody").getMethod("getDescriptor");
    }

    private static DataComponentType<?> component(String field) throws Exception {
        // Public static fields of InstrumentItem, read with a null receiver.
        Field f = instrumentItemClass.getField(field);
        if (f.get(null) instanceof DataComponentType<?> type) return type;
        throw new IllegalStateException("InstrumentItem." + field + " is not a data component");
    }

    /**
     * What is playing on this entity — read from a held instrument's
     * components only; null when nothing is.
     */
    @Nullable
    public static Playing playingState(LivingEntity entity) {
        if (!ensembleAvailable()) return null;
        for (ItemStack stack : entity.getHandSlots()) {
            // Hands are checked in getHandSlots order, and the first playing instrument wins. A
            // missing PLAYING value counts as not playing.
            if (!isInstrument(stack) || !Boolean.TRUE.equals(stack.get(playingType))) continue;
            ResourceLocation melody = stack.get(melodyType);
            Long start = stack.get(startTimeType);
            // A hand without a melody or start time is skipped, and the other hand is still
            // checked.
            if (melody == null || start == null) continue;
            List<Integer> tracks = stack.get(tracksType);
            // Missing tracks become an empty list. The copy keeps later changes to the stack out
            // of the result.
            return new Playing(melody, start, tracks == null ? List.of() : List.copyOf(tracks), instrumentId(stack));
        }
        return null;
    }

    /**
     * Sets the instrument to play the given melody from the given start time
     * and tracks, clearing any pause.
     */
    public static boolean follow(ItemStack stack, ResourceLocation melody, long startTime, List<Integer> tracks) {
        if (!ensembleAvailable() || !isInstrument(stack)) return false;
        stack.set(melodyType, melody);
        stack.set(startTimeType, startTime);
        // A mutable copy, so the caller's list is not shared with the stack.
        stack.set(tracksType, new ArrayList<>(tracks));
        // Clears any pause so the stack is not left paused; PLAYING is set after the melody data
        // it refers to.
        stack.remove(pausedTimeType);
        stack.set(playingType, true);
        return true;
    }

    // ── melody details ──────────────────────────────

    /**
     * Track count of a melody, or -1 when the melody is unknown or its tracks
     * cannot be read.
     */
    public static int trackCount(ResourceLocation melody) {
        if (!ensembleAvailable()) return -1;
        // Only successful counts are cached. A -1 result is recomputed on every call.
        Integer known = TRACK_COUNTS.get(melody);
        if (known != null) return known;
        try {
            @SuppressWarnings("unchecked")
            Map<ResourceLocation, Object> datapack = (Map<ResourceLocation, Object>) datapackMelodies.invoke(null);
            // Unknown ids return -1 before getMelody is called. customMelodies() reads the whole
            // index each time.
            if (!datapack.containsKey(melody) && !customMelodies().containsKey(melody)) return -1;
            // we cache our own answer
            @SuppressWarnings("unchecked")
            List<Object> tracks = (List<Object>) melodyTracks.invoke(getMelody.invoke(null, melody));
            // Stays cached until register() or delete() removes it.
            TRACK_COUNTS.put(melody, tracks.size());
            return tracks.size();
        } catch (Exception e) {
            ZallaBex.LOGGER.warn("[Whispers][melodies] could not read the parts of {}: {}", melody, e.toString());
            return -1;
        }
    }

    /** the display name — custom name, datapack name, or else the last path segment */
    public static String melodyName(ResourceLocation melody) {
        String custom = customMelodies().get(melody);
        if (custom != null && !custom.isBlank()) return custom;
        // The datapack lookup needs symbols from the ensemble set, so it is skipped when that did
        // not resolve.
        if (ensembleAvailable()) {
            try {
                @SuppressWarnings("unchecked")
                Object lazy = ((Map<ResourceLocation, Object>) datapackMelodies.invoke(null)).get(melody);
                if (lazy != null) {
                    Object name = descriptorName.invoke(lazyDescriptor.invoke(lazy));
                    if (name != null && !name.toString().isBlank()) return name.toString();
                }
            } catch (Exception e) {
                ZallaBex.LOGGER.warn("[Whispers][melodies] could not read the name of {}: {}", melody, e.toString());
            }
        }
        String path = melody.getPath();
        // Example: "steve/koa_my_song" gives "koa my song". With no '/', lastIndexOf is -1 and the
        // whole path is used.
        return path.substring(path.lastIndexOf('/') + 1).replace('_', ' ');
    }
}
