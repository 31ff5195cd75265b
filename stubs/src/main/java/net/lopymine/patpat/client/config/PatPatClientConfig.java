// Stand-in for Pat Pat's client config: the sound settings, at their defaults.
package net.lopymine.patpat.client.config;

import net.lopymine.patpat.client.config.sub.PatPatClientSoundsConfig;

public final class PatPatClientConfig {
    private static final PatPatClientConfig INSTANCE = new PatPatClientConfig();
    private final PatPatClientSoundsConfig soundsConfig = new PatPatClientSoundsConfig(true, 1.0F);

    public static PatPatClientConfig getInstance() {
        return INSTANCE;
    }

    public PatPatClientSoundsConfig getSoundsConfig() {
        return soundsConfig;
    }
}
