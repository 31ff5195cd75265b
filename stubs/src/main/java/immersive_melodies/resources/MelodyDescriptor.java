// Stand-in for Immersive Melodies' MelodyDescriptor: what the melody index says about a melody (its name).
package immersive_melodies.resources;

public class MelodyDescriptor {
    private final String name;

    public MelodyDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
