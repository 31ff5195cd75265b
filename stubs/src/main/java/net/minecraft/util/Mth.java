// Stand-in for Minecraft's Mth: small maths helpers (trig in degrees/radians, clamping, angle wrapping).
package net.minecraft.util;

public final class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private Mth() {
    }

    /**
     * Exact Math.sin and Math.cos here, where Minecraft reads a precomputed table, so results can
     * differ slightly.
     */
    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    /**
     * Math.atan2 directly; Minecraft computes its own approximation.
     */
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) {
            d -= 360.0F;
        }
        if (d < -180.0F) {
            d += 360.0F;
        }
        return d;
    }

    public static float degreesDifference(float from, float to) {
        return wrapDegrees(to - from);
    }

    public static float approach(float value, float target, float maxStep) {
        maxStep = Math.abs(maxStep);
        return value < target ? clamp(value + maxStep, value, target) : clamp(value - maxStep, target, value);
    }

    public static float approachDegrees(float from, float to, float maxStep) {
        float diff = degreesDifference(from, to);
        return approach(from, from + diff, maxStep);
    }

    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }
}
