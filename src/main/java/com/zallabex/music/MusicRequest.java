package com.zallabex.music;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * What the lover is meant to play, and why.
 */
public record MusicRequest(ResourceLocation melodyId,
                           String title,
                           /** Length in milliseconds when known, 0 otherwise. */
                           int lengthMs,
                           /** The instrument to play on, if one was picked. */
                           @Nullable String instrument,
                           boolean borrowInstrument,
                           /** The song's id, when the melody is one of his own songs. */
                           @Nullable String songId,
                           /** What kind of play this is. */
                           Kind kind,
                           /** The player he plays along with, if any. */
                           @Nullable UUID partner) {

    /**
     * Kind follows from songId: a song id makes it SONG, no song id makes it TEST. There is never
     * a partner.
     */
    public MusicRequest(ResourceLocation melodyId, String title, int lengthMs,
                        @Nullable String instrument, boolean borrowInstrument, @Nullable String songId) {
        this(melodyId, title, lengthMs, instrument, borrowInstrument, songId,
                songId == null ? Kind.TEST : Kind.SONG, null);
    }

    /** Why he is playing. */
    public enum Kind {
        /** One of his own songs. */
        SONG,
        /** A melody that is not one of his songs. */
        TEST,
        /** A reply to a phrase she played. */
        ANSWER,
        /** Playing along with her. */
        ALONG
    }

    /** He plays along with her. */
    public static MusicRequest along(ResourceLocation melody, String title, String instrument,
                                     UUID partner, @Nullable String songId) {
        // lengthMs stays zero: it ends when she stops playing.
        return new MusicRequest(melody, title, 0, instrument, true, songId, Kind.ALONG, partner);
    }

    /** He answers a snippet she played, in a tune of his own. */
    public static MusicRequest answer(ResourceLocation melody, int lengthMs, String instrument) {
        // Answers always carry the fixed title "answer", no song id and no partner, and they
        // always borrow the instrument.
        return new MusicRequest(melody, "answer", lengthMs, instrument, true, null,
                Kind.ANSWER, null);
    }
}
