// Stand-in for Immersive Melodies' InstrumentItem: an instrument whose stack plays a melody note by note over time (its play state lives in data components).
package immersive_melodies.item;

import immersive_melodies.resources.Melody;
import immersive_melodies.resources.Note;
import immersive_melodies.resources.ServerMelodyManager;
import immersive_melodies.resources.Track;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class InstrumentItem extends Item {
    public static final DataComponentType<Boolean> PLAYING = DataComponentType.<Boolean>builder().build();
    public static final DataComponentType<ResourceLocation> MELODY = DataComponentType.<ResourceLocation>builder().build();
    /** Game time (ticks) the melody started at. */
    public static final DataComponentType<Long> START_TIME = DataComponentType.<Long>builder().build();
    public static final DataComponentType<Long> PAUSED_TIME = DataComponentType.<Long>builder().build();
    /** The track indices played; empty or missing: all of them. */
    public static final DataComponentType<List<Integer>> TRACKS = DataComponentType.<List<Integer>>builder().build();

    private static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    public InstrumentItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }

    /** Starts the melody on this stack, all tracks, from the level's current time. */
    public void play(ItemStack stack, ResourceLocation melody, Level level, Entity performer) {
        stack.set(MELODY, melody);
        stack.set(START_TIME, level.getGameTime());
        stack.remove(TRACKS);
        stack.remove(PAUSED_TIME);
        stack.set(PLAYING, true);
    }

    /** One tick of a held stack: sounds the notes that start in this tick; stops after the last note. */
    public void tickPlaying(ItemStack stack, Level level, Entity performer) {
        if (!Boolean.TRUE.equals(stack.get(PLAYING)) || stack.has(PAUSED_TIME)) return;
        ResourceLocation id = stack.get(MELODY);
        Long start = stack.get(START_TIME);
        Melody melody = id == null || start == null ? null : ServerMelodyManager.getMelody(id);
        if (melody == null) {
            stack.set(PLAYING, false);
            return;
        }
        long elapsed = level.getGameTime() - start;
        long from = (elapsed - 1) * 50, to = elapsed * 50;
        List<Integer> parts = stack.get(TRACKS);
        List<String> sounded = new ArrayList<>();
        List<Track> tracks = melody.getTracks();
        for (int i = 0; i < tracks.size(); i++) {
            if (parts != null && !parts.isEmpty() && !parts.contains(i)) continue;
            for (Note n : tracks.get(i).notes()) {
                if (n.time() >= from && n.time() < to) sounded.add(noteName(n.note()));
            }
        }
        if (!sounded.isEmpty()) {
            String who = performer instanceof Player ? performer.getName().getString()
                    : EntityType.getKey(performer.getType()).getPath() + " #" + performer.getId();
            System.out.println("[sound] " + who + "'s "
                    + BuiltInRegistries.ITEM.getKey(this).getPath() + ": " + String.join(" ", sounded));
        }
        if (from >= melody.length()) {
            stack.set(PLAYING, false);
        }
    }

    public static String noteName(int pitch) {
        return NAMES[Math.floorMod(pitch, 12)] + (pitch / 12 - 1);
    }
}
