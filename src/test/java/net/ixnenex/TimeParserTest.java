/*
 * Checks that TimeParser turns durations with units into ticks at 20 a second, counts text without
 * a unit as zero, and wraps each number in colour codes.
 */
package net.ixnenex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeParserTest {

    @Test
    void parsesDurationsAndGildsNumbers() {
        // 2m is 2400 ticks and 30s is 600, 3000 in all.
        assertEquals(3000, TimeParser.parseToTicks("2m 30s"));
        // A bare number has no unit, so it counts as 0.
        assertEquals(0, TimeParser.parseToTicks("90"));
        assertEquals("\u00a765\u00a7fm \u00a7630\u00a7fs", TimeParser.formatWithGoldNumbers("5m 30s", "\u00a7f"));
    }

    @Test
    void everyUnitAndCaseCountsAndTextWithoutUnitIsZero() {
        assertEquals(72000 + 2400 + 900, TimeParser.parseToTicks("1 hour 2 mins 45 sec"));
        assertEquals(72000 + 1200 + 20, TimeParser.parseToTicks("1H 1Min 1S"));
        assertEquals(0, TimeParser.parseToTicks("soon"));
        assertEquals(0, TimeParser.parseToTicks(""));
        assertEquals(0, TimeParser.parseToTicks(null));
    }
}
