package com.sybase.asa.ultralite.GenJava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Runtime class and method names of operations. */
public class RtNameTest {
    /**
     * t1 stands for both leading operands, and the resulting index is turned back into class and
     * method names.
     */
    static String byIndex(String op, int t1, int t3) {
        int i = RtName.getOperationIndex(op, t1, t1, t3);
        return RtName.getClass(i) + "." + RtName.getMethod(i);
    }

    @Test
    public void operationNamesInEveryForm() {
        assertEquals("UlInteger.compare", RtName.getOperation("CMP", 2, 19, 29));
        // Lower-case operation names match as well as upper-case ones.
        assertEquals("UlChar.copy", RtName.getOperation("copy", 8, 10));
        assertEquals("UlTimestamp.fromDB", RtName.getOperation("FROMDB", 13));
        assertEquals("UlNumeric.cast", byIndex("CAST", 27, 3));
        assertEquals("UlBinary", RtName.getUlValue(28));
        assertNull(RtName.getUlValue(15));
    }

    @Test
    public void operandsOfAnotherClassMatchOnlyUnconstrainedEntries() {
        assertEquals("ToDo.CMP", RtName.getOperation("CMP", 2, 7, 2));
        assertEquals("ToDo.CMP", RtName.getOperation("CMP", 2, 2, 7));
        assertEquals("ToDo.COPY", RtName.getOperation("COPY", 11, 13));
        assertEquals("ToDo.CMP", byIndex("CMP", 2, 7));
        // Unlike CMP, the cast entry for type 2 still matches when the other types, 7 and 13,
        // differ.
        assertEquals("UlInteger.cast", RtName.getOperation("cast", 2, 7, 13));
    }

    @Test
    public void noMatchingEntryGivesToDoOperation() {
        assertEquals("ToDo.ADD", RtName.getOperation("ADD", 2, 2, 2));
        assertEquals("ToDo.CMP", RtName.getOperation("CMP", 15));
        assertEquals("ToDo.INCREFCNT", RtName.getOperation("INCREFCNT", 8, 8));
        // INCREFCNT for 8 has no entry, while DECREFCNT for 12 has one.
        assertEquals("UlBinary.decRefCount", RtName.getOperation("DECREFCNT", 12));
        assertEquals("ToDo.Foo", byIndex("Foo", 2, 2));
    }
}
