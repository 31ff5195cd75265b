// Stand-in for Immersive Melodies' Melody: a named melody made of tracks.
package immersive_melodies.resources;

import java.util.List;

public class Melody extends MelodyDescriptor {
    private final List<Track> tracks;

    public Melody(String name, List<Track> tracks) {
        super(name);
        this.tracks = List.copyOf(tracks);
    }

    public List<Track> getTracks() {
        return tracks;
    }

    /** Where the last note ends, in ms. */
    public int length() {
        int end = 0;
        for (Track t : tracks) for (Note n : t.notes()) end = Math.max(end, n.time() + n.length());
        return end;
    }
}
