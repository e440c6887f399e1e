/*
 * Converts free-form durations such as "1h 30m" into game ticks, and wraps every digit run in a
 * chat formatting code, both as stateless static helpers.
 */
package net.ixnenex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeParser {
    private static final Pattern TIME_PATTERN = Pattern.compile(
        "(\\d+)\\s*(h|hr|hour|m|min|minute|s|sec|second)s?", Pattern.CASE_INSENSITIVE);

    // Sums all "<number> <unit>" parts of the input as game ticks (20 ticks per second).
    public static long parseToTicks(String input) {
        if (input == null || input.isEmpty()) return 0;
        long totalTicks = 0;
        Matcher matcher = TIME_PATTERN.matcher(input);
        // Each match adds to the total, so "1h 30m" gives 72000 + 30 × 1200 = 108000 ticks; text
        // that matches no unit is ignored.
        while (matcher.find()) {
            // A digit run too long for a long makes parseLong throw NumberFormatException.
            long value = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2).toLowerCase();
            switch (unit) {
                case "s", "sec", "second" -> totalTicks += value * 20L;
                case "m", "min", "minute" -> totalTicks += value * 1200L;
                case "h", "hr", "hour" -> totalTicks += value * 72000L;
            }
        }
        return totalTicks;
    }

    public static String formatWithGoldNumbers(String input, String baseColor) {
        if (input == null || input.isEmpty()) return "";
        // Puts the §6 code before each digit run and baseColor after it, so the text that follows
        // returns to the base color.
        return input.replaceAll("(\\d+)", "\u00a76$1" + baseColor);
    }
}
