/*
 * Builds, once when the class loads, the parallel arrays that map an operation and its operand
 * domains to a runtime class and method. Each value class gets a bitmask of its domain ids. The
 * static initializer fills entries through entry, which advances a shared index: first a compare
 * and copy pair per class, then a cast and fromDB pair per class, then four reference-count
 * entries for the long domains.
 */
package com.sybase.asa.ultralite.GenJava;

/**
 * The runtime operation tables that RtName searches. Entry i names operation
 * operation_name[operation_index[i]], implemented by class_name[class_index[i]] and method
 * method_name[method_index[i]], for the first operand domains in domain_mask[i] (bit n is
 * domain id n). Entries below domain_p1.length also constrain the second and third operands.
 */
public class RtJava
{
    /**
     * Indexes line up with the CMP..DECREFCNT constants below, so one constant selects both the
     * operation's name here and its method in method_name.
     */
    static final String[] operation_name =
    {
        "CMP", "COPY", "cast", "FROMDB", "INCREFCNT", "DECREFCNT"
    };

    /**
     * Parallel to operation_name.
     */
    static final String[] method_name =
    {
        "compare", "copy", "cast", "fromDB", "incRefCount", "decRefCount"
    };

    static final String[] class_name =
    {
        "UlInteger", "UlNumeric", "UlReal", "UlDouble", "UlDate",
        "UlChar", "UlBinary", "UlTimestamp", "UlTime"
    };

    /**
     * The domain ids of each value class, parallel to class_name.
     */
    private static final int[] class_mask =
    {
        bits( new int[] { 1, 2, 19, 20, 21, 22, 23, 24, 29 } ),
        bits( new int[] { 3, 27 } ),
        bits( new int[] { 4 } ),
        bits( new int[] { 5 } ),
        bits( new int[] { 6 } ),
        bits( new int[] { 7, 8, 9, 10 } ),
        bits( new int[] { 11, 12, 28 } ),
        bits( new int[] { 13 } ),
        bits( new int[] { 14 } )
    };

    /**
     * entry stores each constant as both the operation index and the method index. That is correct
     * only while operation_name and method_name keep the same order.
     */
    private static final int CMP       = 0;
    private static final int COPY      = 1;
    private static final int CAST      = 2;
    private static final int FROMDB    = 3;
    private static final int INCREFCNT = 4;
    private static final int DECREFCNT = 5;

    /**
     * These are the positions of UlChar and UlBinary in class_name. Reordering class_name changes
     * which class the reference-count entries name.
     */
    private static final int UL_CHAR   = 5;
    private static final int UL_BINARY = 6;

    static final int[] operation_index;
    static final int[] class_index;
    static final int[] method_index;
    static final int[] domain_mask;
    static final int[] domain_p1;
    static final int[] domain_p2;

    /**
     * CMP and COPY for each class come first, constrained to operands of the same class; then
     * cast and FROMDB for each class, and the BLOB reference counts, unconstrained.
     */
    static
    {
        int n = class_name.length;
        // Each class gets two constrained and two unconstrained entries, plus four reference-count
        // entries in all. With 9 classes that gives 40 entries, of which the first 18 carry
        // operand masks.
        int size = 4 * n + 4;
        operation_index = new int[size];
        class_index = new int[size];
        method_index = new int[size];
        domain_mask = new int[size];
        domain_p1 = new int[2 * n];
        domain_p2 = new int[2 * n];

        int e = 0;
        for( int c = 0; c < n; c++ )
        {
            // The operand masks are stored at index e before entry advances it, so each CMP and
            // COPY entry is limited to second and third operands of its own class.
            domain_p1[e] = domain_p2[e] = class_mask[c];
            e = entry( e, CMP, c, class_mask[c] );
            domain_p1[e] = domain_p2[e] = class_mask[c];
            e = entry( e, COPY, c, class_mask[c] );
        }
        for( int c = 0; c < n; c++ )
        {
            e = entry( e, CAST, c, class_mask[c] );
            e = entry( e, FROMDB, c, class_mask[c] );
        }
        // Bit 9 is LONGVARCHAR and bit 12 is LONGBINARY in Gen.domainNames, so only those two
        // domains get reference-count entries.
        e = entry( e, INCREFCNT, UL_CHAR, 1 << 9 );
        e = entry( e, DECREFCNT, UL_CHAR, 1 << 9 );
        e = entry( e, INCREFCNT, UL_BINARY, 1 << 12 );
        e = entry( e, DECREFCNT, UL_BINARY, 1 << 12 );
    }

    private static int bits( int[] ids )
    {
        // Sets bit id for each id, so ids must stay below 32. For example, {3, 27} gives 8 |
        // 134217728.
        int mask = 0;
        for( int i = 0; i < ids.length; i++ )
            mask |= 1 << ids[i];
        return mask;
    }

    /**
     * Fills entry e and returns the next entry.
     */
    private static int entry( int e, int op, int cls, int mask )
    {
        operation_index[e] = op;
        method_index[e] = op;
        class_index[e] = cls;
        domain_mask[e] = mask;
        return e + 1;
    }
}
