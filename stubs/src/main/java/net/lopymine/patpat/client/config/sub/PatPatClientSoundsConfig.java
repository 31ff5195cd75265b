// Stand-in for Pat Pat's sounds config: whether pat sounds play and how loud.
package net.lopymine.patpat.client.config.sub;

public final class PatPatClientSoundsConfig {
    private final boolean soundsEnabled;
    private final float soundsVolume;

    public PatPatClientSoundsConfig(boolean soundsEnabled, float soundsVolume) {
        this.soundsEnabled = soundsEnabled;
        this.soundsVolume = soundsVolume;
    }

    public boolean isSoundsEnabled() {
        return soundsEnabled;
    }

    public float getSoundsVolume() {
        return soundsVolume;
    }
}
