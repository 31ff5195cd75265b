// Stand-in for Immersive Melodies' Note: one note of a track (pitch, velocity, start ms, length ms, sustain ms).
package immersive_melodies.resources;

public record Note(int note, int velocity, int time, int length, int sustain) {
}
