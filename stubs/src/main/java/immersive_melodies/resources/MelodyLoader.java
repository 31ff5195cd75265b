// Stand-in for Immersive Melodies' MelodyLoader: datapack melodies, loaded when first played.
package immersive_melodies.resources;

import java.util.function.Supplier;

public final class MelodyLoader {
    private MelodyLoader() {
    }

    public static final class LazyMelody {
        private final MelodyDescriptor descriptor;
        private final Supplier<Melody> melody;
        private Melody loaded;

        public LazyMelody(MelodyDescriptor descriptor, Supplier<Melody> melody) {
            this.descriptor = descriptor;
            this.melody = melody;
        }

        public MelodyDescriptor getDescriptor() {
            return descriptor;
        }

        public Melody get() {
            if (loaded == null) loaded = melody.get();
            return loaded;
        }
    }
}
