/*
 * Plain data holders that Gson maps to and from the relay's JSON, with no behaviour of their own.
 * The request side nests under ChatRequest: Environment, HomeContext, ResourceKnowledge, Party and
 * the rest are filled as sub-objects of one payload. AIResponse and its Segment list form the
 * reply that ReplyDispatcher routes and ReplyPacer shows beat by beat. Where @SerializedName is
 * present it fixes the JSON key, whatever the Java field is called. Transient fields carry local
 * bookkeeping only and never reach the wire.
 */
package com.zallabex.net;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wire models exchanged with the relay.
 */
public final class Models {
    /**
     * Private so the class serves only as a namespace for its nested models.
     */
    private Models() {}

    public static final class Position {
        public int x, y, z;
        public String dim;
    }

    public static final class HostileKind {
        public String id;
        public int count;
        /**
         * The only constructor takes both values, so code that builds a HostileKind must supply an
         * id and a count.
         */
        public HostileKind(String id, int count) { this.id = id; this.count = count; }
    }

    public static final class PlayerMusic {
        public String instrument;
        public String title;
        public String song;
    }

    public static final class Kitchen {
        public List<String> stations;
        public List<String> ready;
        public Map<String, List<String>> menu;
        public String cooking;
    }

    public static final class Feast {
        public String name;
        public int servings;
    }

    public static final class Tavern {
        public String drink;
        public int level;
        public int bottles;
        public boolean tap;
    }

    public static final class Environment {
        /**
         * These initializers are the values a fresh Environment carries, for example the one
         * ChatRequest creates, until a caller overwrites them: time 6000, health 20 of 20,
         * survival mode, plains biome in the overworld.
         */
        public int time = 6000; public int day = 0; public String worldId = ""; public String biome = "plains";
        public String dimension = "overworld"; public int moonPhase = 0;
        public boolean isRaining = false; public boolean isThundering = false;
        public int nearbyHostiles = 0;
        @SerializedName("nearby_hostile_types") public List<HostileKind> nearbyHostileTypes = null;
        public int playerHealth = 20; public int playerMaxHealth = 20; public int playerArmorScore = 0;
        public String gameMode = "survival"; public boolean canSeeSky = true; public String shelter = null;
        @SerializedName("companion_seated") public boolean companionSeated = false;
        @SerializedName("riding_vehicle") public boolean ridingVehicle = false;
        @SerializedName("vehicle_type") public String vehicleType = null;
        @SerializedName("sharing_vehicle") public boolean sharingVehicle = false;
        @SerializedName("companion_inventory") public String companionInventory = null;
        @SerializedName("companion_wearing") public String companionWearing = null;
        @SerializedName("music_instruments") public List<String> musicInstruments = null;
        @SerializedName("companion_music") public String companionMusic = null;
        @SerializedName("player_music") public PlayerMusic playerMusic  = null;
        public Kitchen kitchen = null;
        public Feast feast = null;
        public Tavern tavern = null;
    }

    public static final class SurroundingsCensus {
        /**
         * Starts as an empty map, so callers can put categories without a null check.
         */
        public Map<String, String> categories = new HashMap<>();
    }

    public static final class ResourceKnowledge {
        public Inventory inventory = new Inventory();
    }

    public static final class Inventory {
        /**
         * Declared as Object so any structure can be assigned and serialized by its runtime type;
         * a bare new Object() is written by Gson as an empty JSON object.
         */
        @SerializedName("Mining") public Object mining = new Object();
        @SerializedName("Building") public Object building = new Object();
        @SerializedName("Combat") public Object combat = new Object();
        @SerializedName("Food") public Object food = new Object();
        @SerializedName("Valuables") public Object valuables = new Object();
    }

    /** Home point and where the player stands relative to it. */
    public static final class HomeContext {
        public Position home = null;
        public String source = null;
        @SerializedName("player_position") public Position playerPosition = null;
        /**
         * Boxed Double, so an unknown distance stays null and is not confused with standing at the
         * home point.
         */
        @SerializedName("home_distance") public Double distance = null;
        @SerializedName("home_cross_dimension") public boolean crossDimension = false;
    }

    public static final class Commission {
        public String kind;
        public String target;
        public int quota;
        public int collected;
        public String phase;
        public boolean shelved;
        public boolean virtual;
        public int elapsedMinutes;
    }

    public static final class GoalsView {
        public List<GoalView> goals;
        public List<GoalView> done;
    }

    public static final class GoalView {
        public String intent;
        public String state;
        public List<String> log;
        public GoalStep step;
    }

    public static final class GoalStep {
        public String action;
    }

    public static final class ChatRequest {
        public String playerStatus = "Standing";
        public String currentActivity = "Idle";
        public String finishedTask = null;
        public Environment environment = new Environment();
        public String proximity = "Close";
        public String targetName = "Whispers";
        public String lastDialogue = "Ping";
        public boolean isFollowing = false;
        public boolean isWorking = false;
        public String triggerType = "chat";
        public String giftName = "";
        public String gesture = "";
        public int gestureCount = 0;
        public String userContent = "";
        @SerializedName("resource_knowledge") public ResourceKnowledge resourceKnowledge = new ResourceKnowledge();
        public boolean isSuccess = false;
        public String actionHint = "";
        @SerializedName("home_context") public HomeContext homeContext = new HomeContext();
        @SerializedName("surroundings_census") public SurroundingsCensus surroundingsCensus = new SurroundingsCensus();
        /**
         * The key matches the field name but is pinned here, so it holds even if the Java field is
         * renamed.
         */
        @SerializedName("currentTask") public String currentTask = "";
        public String foodName = "";
        public String feedQuality = "";
        public int feedCount = 0;
        /**
         * Null unless a commission is attached; unlike most nested models here it is not
         * pre-built.
         */
        public Commission commission = null;
        public String marriageEvent = "";
        public String ringName = "";
        public String marriageState = null;
        @SerializedName("pointing_at") public String pointingAt = "";
        public String blueprints = "";
        public boolean forceOffer = false;
        public Speaker speaker = null;
        public Party party = null;
        /**
         * Null by default; ReplyPacer records aloud replies through TableTalk.said together with
         * the tableChain index.
         */
        public List<TableLine> tableTalk = null;
        public List<Call> calls = null;
        /** Not serialized: sub-turn index, carried over to the reply. 0 = a new event. */
        public transient int tableChain = 0;
        /** Not serialized. */
        public transient java.util.Set<Integer> tableSkip = null;
    }

    public static final class Speaker {
        public String name;
        public String kind;
        public String owner;
    }

    public static final class Party {
        public PartyMember me;
        public List<PartyMember> others;
    }

    public static final class PartyMember {
        public String name;
        public String kind;
        public String owner;
    }

    public static final class TableLine {
        public String name;
        public String kind;
        public String text;
    }

    public static final class Call {
        public String name;
        public String kind;
        public String owner;
        public String text;
    }

    /** Reply model from the relay. */
    public static final class AIResponse {
        /**
         * Null or empty text makes ReplyDispatcher skip pacing: it shows the moments notice, or an
         * empty-reply line, and runs the action at once.
         */
        public String text;
        /**
         * With text present, the action fires once in ReplyPacer.start when the first beat
         * appears. It is never run if the reply is pushed out of a full queue, where it is only
         * logged.
         */
        public String action;
        /**
         * When non-empty, sent to the recipient once per reply as a PlayAudioPayload, not once per
         * beat.
         */
        public String audioUrl;
        // speaker name from the relay
        public String characterName;
        // the reply split into on-screen beats, each shown as its own line
        public List<Segment> segments;
        // chat-only moments notice kind ("posted" / "drafted")
        public String momentsNotice;
        // diagnostic replies go only to the recipient, never aloud
        public boolean diagnostic;
        // the relay held back: nothing is shown or dispatched
        public boolean notWoken;
        /** Not from the wire: the sub-turn index this reply was generated for. 0 = a new event. */
        public transient int tableChain = 0;
    }

    /** text = what's shown; ms = how long the beat holds. */
    public static final class Segment {
        /**
         * Segments whose text is null or blank are dropped by ReplyPacer.piecesOf. If none remain,
         * the whole text becomes one beat.
         */
        public String text;
        /**
         * Converted to server ticks as round(ms / 50), at least 1; zero or negative uses 3000 ms.
         * Example: 1200 ms gives 24 ticks, and a beat that is not the last keeps its bubble 20
         * ticks longer, 44 in all.
         */
        public int ms;
    }

    /**
     * Counts and flags are boxed (Integer, Boolean), so a field that does not apply to this kind
     * of event stays null instead of reading as 0 or false.
     */
    public static final class EventLog {
        public String kind;
        public String outcome;
        public String enemy;
        public String reason;
        public String potionType;
        public Integer hpRestored;
        public String[] undeadHit;
        public Integer blocksMined;
        public String blockCategory;
        public Integer itemsPicked;
        public String[] itemIds;
        public String itemId;
        public Integer count;
        public Boolean self;
        public Integer brewLevel;
        public Integer itemsFished;
        public String[] fishItems;
        public Integer cropsHarvested;
        public Integer cropsReplanted;
        public Integer cropsPlanted;
        public String[] cropTypes;
        public String slot;
        public String from;
        public String to;
        public String songId;
        public String title;
        public String instrument;
        public Boolean finished;
        public String herInstrument;
    }
}
