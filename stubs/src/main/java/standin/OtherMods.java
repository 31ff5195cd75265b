// Stand-in for FML's construction of the other mods listed in --mods: each stand-in mod's entry runs once per process, the first time it is listed.
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.crafting.RecipeHolder;

final class OtherMods {
    // mod id -> its stand-in entry class (constructed like an @Mod class)
    private static final Map<String, String> ENTRIES = Map.of(
            "immersive_melodies", "immersive_melodies.ImmersiveMelodies",
            "farmersdelight", "vectorwing.farmersdelight.FarmersDelight",
            "kaleidoscope_cookery", "com.github.ysbbbbbb.kaleidoscopecookery.KaleidoscopeCookery",
            "kaleidoscope_tavern", "com.github.ysbbbbbb.kaleidoscopetavern.KaleidoscopeTavern",
            "mca", "net.mca.MCA",
            "accessories", "io.wispforest.accessories.Accessories",
            "casualswing", "euphy.upo.casualswing.CasualSwing",
            "patpat", "net.lopymine.patpat.PatPat");
    // The mod's classes that detect other mods once and keep the answer for the process.
    private static final List<String> DETECTING = List.of("com.zallabex.compat", "com.zallabex.client.FreePlayListener");

    private static final Set<String> constructed = new HashSet<>();
    private static List<String> lastMods;

    private OtherMods() {
    }

    // The given namespace and those of every stand-in mod (whose language files the stand-in ships).
    static List<String> withLanguage(String first) {
        List<String> out = new ArrayList<>(List.of(first));
        out.addAll(ENTRIES.keySet());
        return out;
    }

    static void load(List<String> mods) {
        // A start with another mod list stands for a new game process: the mod's detection caches start empty again.
        if (lastMods != null && !Set.copyOf(lastMods).equals(Set.copyOf(mods))) {
            forgetDetection();
        }
        lastMods = List.copyOf(mods);
        for (String id : mods) {
            String entry = ENTRIES.get(id);
            if (entry != null && constructed.add(id)) {
                try {
                    Class.forName(entry).getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("could not construct the " + id + " stand-in", e);
                }
            }
        }
    }

    // The recipes in the data packs of the loaded stand-in mods (each entry's static recipes(), when it has one).
    @SuppressWarnings("unchecked")
    static List<RecipeHolder<?>> recipes() {
        List<RecipeHolder<?>> out = new ArrayList<>();
        // This needs load to have run first, because lastMods stays null until then.
        for (String id : lastMods) {
            String entry = ENTRIES.get(id);
            if (entry == null) continue;
            try {
                out.addAll((List<RecipeHolder<?>>) Class.forName(entry).getMethod("recipes").invoke(null));
            } catch (NoSuchMethodException e) {
                // no data pack
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not read the " + id + " recipes", e);
            }
        }
        return out;
    }

    private static void forgetDetection() {
        for (Class<?> c : Loader.modClasses()) {
            if (DETECTING.stream().noneMatch(p -> c.getName().startsWith(p))) continue;
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m)) continue;
                try {
                    if (Modifier.isFinal(m)) {
                        // What was found is kept in collections too: emptied, where they can be.
                        f.setAccessible(true);
                        Object value = f.get(null);
                        try {
                            if (value instanceof java.util.Collection<?> found) found.clear();
                            if (value instanceof Map<?, ?> map) map.clear();
                        } catch (UnsupportedOperationException fixed) {
                            // a constant table
                        }
                        continue;
                    }
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    f.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
