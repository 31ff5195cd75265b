/*
 * Plain public-field holders for the brain's song JSON: SongList and Detail come back from library
 * listings and single-song fetches, ComposeRequest goes out with a Moment, and AnswerRequest and
 * AnswerReply carry the ensemble exchange.
 */
package com.zallabex.music;

import java.util.List;

/** The JSON of the brain's /api/songs endpoints, as plain data. */
public final class SongDtos {
    private SongDtos() {
    }

    public static final class SongList {
        /**
         * When this is false or songs is null, reconciliation ignores the whole list and leaves
         * world copies untouched.
         */
        public boolean success;
        public List<Summary> songs;
    }

    public static final class Summary {
        /**
         * Summaries with a null id are skipped when reconciling.
         */
        public String id;
        public String title;
        public String instrument;
        public int lengthMs;
    }

    public static final class Detail {
        /**
         * A compose reply fails when this is false or song is null; replay and sync fetches use
         * song without checking this.
         */
        public boolean success;
        public Song song;
    }

    public static final class Song {
        public String id;
        public String title;
        /**
         * Shown after the title only for freshly composed songs.
         */
        public String why;
        public String instrument;
        public int lengthMs;
        public List<Track> tracks;
    }

    public static final class Track {
        public String name;
        public List<int[]> notes;
    }

    public static final class ComposeRequest {
        public String theme;
        public String instrument;
        /** Every instrument id the melodies mod offers. */
        public List<String> instruments;
        public Moment moment;
    }

    public static final class AnswerRequest {
        /** The player's recorded phrase. */
        public List<int[]> notes;
        public String instrument;
        /** Every instrument id the melodies mod offers, as for ComposeRequest. */
        public List<String> instruments;
    }

    public static final class AnswerReply {
        public boolean success;
        public Answer answer;
    }

    public static final class Answer {
        public String instrument;
        public String line;
        public int lengthMs;
        public List<Track> tracks;
    }

    public static final class Moment {
        /**
         * Level day time divided by 24000, with time as the remainder: 50000 ticks gives day 2,
         * time 2000.
         */
        public int day;
        public int time;
        public boolean raining;
        public boolean thundering;
        public String biome;
        public String dimension;
    }
}
