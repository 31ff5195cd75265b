// Stand-in for the whispers-node daemon: its song library, composer and phrase answerer (/api/songs...).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Songs as the mod reads them: each note row is {pitch, velocity, start ms, length ms, release ms}.
 * A theme is composed letter by letter into C major steps; a phrase is answered by inverting it
 * around its first pitch.
 */
final class KoaSongs {
    private static final int[] MAJOR = {0, 2, 4, 5, 7, 9, 11};
    private static final String[] NOTE_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    private static final int MAX_NOTES = 96;

    /** id -> {success, song}, oldest first. */
    private final Map<String, JsonObject> stored = new LinkedHashMap<>();
    private int seq;

    /** {success, songs:[{id,title,instrument,lengthMs}]}, newest first. */
    synchronized JsonObject list() {
        JsonArray songs = new JsonArray();
        List<JsonObject> all = new ArrayList<>(stored.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject song = all.get(i).getAsJsonObject("song");
            JsonObject s = new JsonObject();
            for (String key : new String[] {"id", "title", "instrument", "lengthMs"}) s.add(key, song.get(key));
            songs.add(s);
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("songs", songs);
        return o;
    }

    synchronized JsonObject detail(String id) {
        return stored.get(id);
    }

    /** ComposeRequest {theme, instrument, instruments, moment} -> Detail {success, song}. */
    synchronized JsonObject compose(JsonObject req) {
        String theme = KoaDaemon.str(req, "theme").strip();
        if (theme.isEmpty()) theme = themeOf(req.getAsJsonObject("moment"));
        String instrument = KoaDaemon.str(req, "instrument");
        List<String> offered = strings(req.get("instruments"));
        if (instrument.isEmpty()) {
            instrument = offered.isEmpty() ? "lute" : offered.get(Math.floorMod(theme.hashCode(), offered.size()));
        }

        List<int[]> melody = new ArrayList<>();
        List<int[]> bass = new ArrayList<>();
        int t = 0, wordStart = -1, wordRoot = 0;
        for (int c : theme.toLowerCase(Locale.ROOT).codePoints().toArray()) {
            if (melody.size() >= MAX_NOTES) break;
            if (!Character.isLetterOrDigit(c)) {
                if (wordStart >= 0) bass.add(row(wordRoot, 70, wordStart, t - wordStart));
                wordStart = -1;
                t += 300;
                continue;
            }
            int step = c >= 'a' && c <= 'z' ? c - 'a' : Character.isDigit(c) ? Character.digit(c, 10) : c % 14;
            int pitch = 60 + 12 * (step / 7 % 2) + MAJOR[step % 7];
            int len = "aeiou".indexOf(c) >= 0 ? 600 : 300;
            if (wordStart < 0) {
                wordStart = t;
                wordRoot = 48 + MAJOR[step % 7];
            }
            melody.add(row(pitch, wordStart == t ? 100 : 85, t, len));
            t += len;
        }
        if (wordStart >= 0) bass.add(row(wordRoot, 70, wordStart, t - wordStart));
        if (melody.isEmpty()) return KoaDaemon.error("the theme \"" + theme + "\" has no letters to play");

        String id = "s" + (++seq) + slug(theme);
        JsonObject song = new JsonObject();
        song.addProperty("id", id);
        song.addProperty("title", title(theme));
        song.addProperty("why", "Written for the " + instrument + ": each letter of \"" + theme
                + "\" is a step of C major, " + melody.size() + " notes over " + bass.size() + " bass notes.");
        song.addProperty("instrument", instrument);
        song.addProperty("lengthMs", end(melody, bass));
        JsonArray tracks = new JsonArray();
        tracks.add(track("melody", melody));
        tracks.add(track("bass", bass));
        song.add("tracks", tracks);
        JsonObject detail = new JsonObject();
        detail.addProperty("success", true);
        detail.add("song", song);
        stored.put(id, detail);
        return detail;
    }

    /** AnswerRequest {notes:[[pitch,vel,start,len]], instrument, instruments} -> AnswerReply {success, answer}. */
    JsonObject answer(JsonObject req) {
        List<int[]> heard = new ArrayList<>();
        JsonElement notes = req.get("notes");
        if (notes != null && notes.isJsonArray()) {
            for (JsonElement n : notes.getAsJsonArray()) {
                JsonArray a = n.getAsJsonArray();
                if (a.size() >= 4) heard.add(new int[] {a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsInt()});
            }
        }
        if (heard.isEmpty()) return KoaDaemon.error("no notes to answer");
        String instrument = KoaDaemon.str(req, "instrument");
        List<String> offered = strings(req.get("instruments"));
        if (instrument.isEmpty()) instrument = offered.isEmpty() ? "lute" : offered.get(0);

        int axis = heard.get(0)[0];
        List<int[]> rows = new ArrayList<>();
        for (int[] n : heard) {
            rows.add(row(Math.max(36, Math.min(96, 2 * axis - n[0])), n[1], n[2], n[3]));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("instrument", instrument);
        answer.addProperty("line", "Your " + heard.size() + " notes, turned upside down around "
                + NOTE_NAMES[Math.floorMod(axis, 12)] + (axis / 12 - 1) + ".");
        answer.addProperty("lengthMs", end(rows, List.of()));
        JsonArray tracks = new JsonArray();
        tracks.add(track("answer", rows));
        answer.add("tracks", tracks);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("answer", answer);
        return reply;
    }

    /** The request log's summary of a compose or answer reply. */
    String note(JsonObject reply) {
        JsonObject o = reply.has("song") ? reply.getAsJsonObject("song") : reply.getAsJsonObject("answer");
        if (o == null) return "error=\"" + KoaDaemon.str(reply, "error") + "\"";
        return (o.has("id") ? "id=" + KoaDaemon.str(o, "id") + " title=\"" + KoaDaemon.str(o, "title") + "\" " : "line=\"" + KoaDaemon.str(o, "line") + "\" ")
                + "instrument=" + KoaDaemon.str(o, "instrument") + " lengthMs=" + KoaDaemon.str(o, "lengthMs");
    }

    /** With no theme given: where and when she is. */
    private static String themeOf(JsonObject moment) {
        if (moment == null) return "a quiet day";
        String biome = KoaDaemon.str(moment, "biome");
        biome = biome.isEmpty() ? "the world" : biome.substring(biome.indexOf(':') + 1).replace('_', ' ');
        int time = moment.has("time") ? moment.get("time").getAsInt() : 6000;
        String when = time < 1000 || time >= 23000 ? "dawn" : time < 12000 ? "day" : time < 13000 ? "dusk" : "night";
        boolean rain = moment.has("raining") && moment.get("raining").getAsBoolean();
        return biome + (rain ? " in the rain" : "") + " at " + when;
    }

    private static int[] row(int pitch, int velocity, int start, int length) {
        return new int[] {pitch, velocity, start, length, length * 2};
    }

    private static JsonObject track(String name, List<int[]> rows) {
        JsonObject t = new JsonObject();
        t.addProperty("name", name);
        t.add("notes", KoaDaemon.GSON.toJsonTree(rows));
        return t;
    }

    private static int end(List<int[]> a, List<int[]> b) {
        int end = 0;
        for (List<int[]> rows : List.of(a, b)) for (int[] n : rows) end = Math.max(end, n[2] + n[3]);
        return end;
    }

    /** "-word-word" from the theme's ASCII letters and digits; the id must stay a plain URL segment. */
    private static String slug(String theme) {
        String s = theme.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (s.length() > 24) s = s.substring(0, 24).replaceAll("-$", "");
        return s.isEmpty() ? "" : "-" + s;
    }

    private static String title(String theme) {
        StringBuilder b = new StringBuilder();
        for (String w : theme.split("\\s+")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.appendCodePoint(Character.toUpperCase(w.codePointAt(0))).append(w.substring(w.offsetByCodePoints(0, 1)));
        }
        return b.length() > 40 ? b.substring(0, 40) : b.toString();
    }

    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }
}
