/*
 * Checks PZUtils by asserting exact outputs: the environment string built from the classpath,
 * single-bit edits on a byte, null-or-empty tests on strings, and a SortedList that must stay
 * ordered through add, addAll, lookup and remove.
 */
package com.evtenia.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PZUtilsTest {
    @Test
    public void appEnvNamesTheLibrariesOnTheClasspath() {
        // The test classpath holds retrofit 2, which brings okhttp 3.14.9.
        assertEquals("okhttp/3.14.9;retrofit/2", PZUtils.getAppEnv());
    }

    @Test
    public void setBitSetsAndClearsTheLowestAndHighestBits() {
        assertEquals((byte) 0b0000_0111, PZUtils.setBit((byte) 0b0000_0101, 1, true));
        assertEquals((byte) 0b0000_0100, PZUtils.setBit((byte) 0b0000_0101, 0, false));
        // Bit 7 is the sign bit of a byte, so these two cases check that setting and clearing it
        // gives 0x81 and 0x7F.
        assertEquals((byte) 0x81, PZUtils.setBit((byte) 0x01, 7, true));
        assertEquals((byte) 0x7F, PZUtils.setBit((byte) 0xFF, 7, false));
    }

    @Test
    public void isNullOrEmpty() {
        assertTrue(PZUtils.isNullOrEmpty(null));
        assertTrue(PZUtils.isNullOrEmpty(""));
        // A lone space counts as content, so no trimming is done.
        assertFalse(PZUtils.isNullOrEmpty(" "));
    }

    @Test
    public void sortedListKeepsNaturalOrder() {
        PZUtils.SortedList<Integer> list = new PZUtils.SortedList<>();
        list.add(5);
        list.add(1);
        list.add(3);
        // Duplicates are kept, each in its own slot.
        list.add(3);
        assertEquals(Arrays.asList(1, 3, 3, 5), list);
    }

    @Test
    public void sortedListKeepsComparatorOrderThroughBothAddAllPaths() {
        PZUtils.SortedList<Integer> list = new PZUtils.SortedList<>(Collections.reverseOrder());
        list.add(2);
        assertTrue(list.addAll(Arrays.asList(4, 1, 3)));
        assertEquals(Arrays.asList(4, 3, 2, 1), list);
        assertTrue(list.addAll(Arrays.asList(9, 0, 7, 5, 8)));
        assertEquals(Arrays.asList(9, 8, 7, 5, 4, 3, 2, 1, 0), list);
    }

    @Test
    public void sortedListSearchesAndRemovesOnlyWhatIsFound() {
        PZUtils.SortedList<String> list = new PZUtils.SortedList<>();
        list.addAll(Arrays.asList("b", "d", "f"));
        assertEquals(1, list.containsElement("d"));
        // A miss gives a negative result: -3 is minus the index 2 where "e" would go, minus one.
        assertEquals(-3, list.containsElement("e"));

        // Removing an absent element reports false and leaves the list unchanged.
        assertFalse(list.remove("e"));
        assertTrue(list.remove("d"));
        List<String> expected = Arrays.asList("b", "f");
        assertEquals(expected, list);
    }
}
