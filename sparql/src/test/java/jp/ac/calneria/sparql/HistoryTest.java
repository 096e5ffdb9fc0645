/*
 * Checks History as a browser-style list of condition lists. getPrev and getNext move one step and
 * return the list there, or null at either end, and adding a list after stepping back discards the
 * lists that were ahead. assertSame shows the very list objects are returned.
 */
package jp.ac.calneria.sparql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jp.ac.calneria.sanken.sparql.FindCondition;

import org.junit.Test;

public class HistoryTest {

    @Test
    public void stepsBackAndForwardAndDropsWhatWasAhead() {
        List<FindCondition> a = new ArrayList<FindCondition>();
        List<FindCondition> b = new ArrayList<FindCondition>();
        List<FindCondition> c = new ArrayList<FindCondition>();
        List<FindCondition> d = new ArrayList<FindCondition>();
        History history = new History();
        assertFalse(history.hasPrev());
        history.addHistory(a);
        history.addHistory(b);
        history.addHistory(c);
        assertFalse(history.hasNext());
        assertSame(b, history.getPrev());
        assertSame(a, history.getPrev());
        // a is the first entry, so there is no earlier one; the position stays on a and the next
        // getNext gives b.
        assertNull(history.getPrev());
        assertSame(b, history.getNext());
        // Current is b here, so adding d drops c.
        history.addHistory(d);
        assertFalse(history.hasNext());
        assertNull(history.getNext());
        assertSame(b, history.getPrev());
        assertTrue(history.hasNext());
        // d replaced c as the entry after b.
        assertSame(d, history.getNext());
    }
}
