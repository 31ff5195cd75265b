package com.zallabex.ai.actions;

/**
 * A decoded {@code MINE} order — a what, and optionally how many of it.
 *
 * <p>The parameter is one colon-delimited string, e.g. {@code "raw_iron:3"}.</p>
 */
public record MineOrder(String category, int count) {

    /** A digit suffix longer than this is not treated as a count. */
    private static final int MAX_DIGITS = 4;

    /**
     * Parse {@code category} or {@code category:count}. Null-safe — returns null for a
     * null or empty param.
     */
    public static MineOrder parse(String param) {
        if (param == null) {
            return null;
        }
        String p = param.trim().toLowerCase();
        int count = 0;
        // The last colon is used so a namespaced id keeps its namespace: "minecraft:raw_iron:3"
        // gives "minecraft:raw_iron" and 3.
        int colon = p.lastIndexOf(':');
        if (colon >= 0) {
            String digits = p.substring(colon + 1).trim();
            // A suffix that isn't 1 to 4 digits stays part of the category, so "minecraft:stone"
            // is whole with count 0. Four digits also keeps parseInt well inside int range.
            if (!digits.isEmpty() && digits.length() <= MAX_DIGITS && digits.chars().allMatch(Character::isDigit)) {
                // "stone:0" becomes a count of 1, so a written count is always counted.
                count = Math.max(1, Integer.parseInt(digits));
                p = p.substring(0, colon).trim();
            }
        }
        // ":5" or a blank param leaves nothing to name, so it gives null.
        if (p.isEmpty()) {
            return null;
        }
        return new MineOrder(p, count);
    }

    /** Whether the order names a number to stop at. */
    public boolean counted() {
        return count > 0;
    }

    /**
     * The order carried forward with what is still owed — {@code count} less the
     * blocks already mined, floored at 1.
     */
    public String remaining(int done) {
        if (!counted()) {
            return category;
        }
        // "raw_iron:3" with 5 done gives "raw_iron:1", never zero or negative.
        return category + ":" + Math.max(1, count - done);
    }
}
