// Stand-in for Immersive Melodies' Track: a named list of notes.
package immersive_melodies.resources;

import java.util.List;

public record Track(String name, List<Note> notes) {
}
