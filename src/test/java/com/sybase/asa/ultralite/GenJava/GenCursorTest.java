/*
 * Tests the Java generator's output for table uses and cursors against one parsed schema: table E
 * with primary key epk and second index eix, and cursors V, F and B that differ in fetch
 * direction. Each test starts from a fresh run of that input and afterwards writes pending domain
 * uses into a discarded unit. Assertions compare normalized text, taken either from the scratch
 * unit u or, via added, from just what a call appends to a cursor's query code.
 */
package com.sybase.asa.ultralite.GenJava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybase.asa.ultralite.Code;
import com.sybase.asa.ultralite.OutputSupport.Unit;
import com.sybase.asa.ultralite.automata.Cursor;
import com.sybase.asa.ultralite.automata.Expr;
import com.sybase.asa.ultralite.automata.Query;
import com.sybase.asa.ultralite.automata.TableUse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Generator calls for table uses and cursor data, on the cursors of a real run. */
public class GenCursorTest {
    /** Cursors V (either direction, host expressions id and the BLOB pic), F (forward only) and B (backward only, by eix). */
    static final String E = "schema = Schema session Table[ E ]\n" + In.cols("id 1 di false", "pic 2 db true", "n 3 dn false")
        + In.key("epk", "Index 3 true", "id") + In.key("eix", "Index 0 false", "n")
        + "E = Table schema \"E\" \"EE\" Column[ id pic n ] Column[ id pic n ] Index[ epk eix ] ForeignKey[ ]\n"
        + In.cursor("V", "E", "epk", true, true, 1, 2) + In.cursor("F", "E", "epk", true, false, 1)
        + In.cursor("B", "E", "eix", false, true, 3);

    /**
     * JUnit builds a new instance per test, so u starts empty in each one.
     */
    GenCode g = Code.gen;
    Unit u = new Unit((String) null);

    @Before
    public void generate() throws Exception {
        In.run(E);
    }

    @After
    public void dropDomainUses() {
        GenDomain.genUse(new Unit((String) null));
    }

    static Query q(String c) {
        return In.cursors.get(c).getQuery();
    }

    static TableUse use(String c) {
        // Each cursor reads only E, so index 0 of the main scan is its one table use.
        return q(c).getMainNext().embeddedTableUse(0);
    }

    static Expr host(String c) {
        return In.cursors.get(c).getHostExprs()[0];
    }

    /** The text that r adds to the code of cursor c. */
    static String added(String c, Runnable r) {
        // The length before r runs marks where the appended text starts.
        Unit w = q(c).getCode();
        int n = w.getText().length();
        r.run();
        return In.norm(w.getText().substring(n));
    }

    @Test
    public void startAndNextCallsOnTheUse() {
        TableUse v = use("V"), f = use("F");
        g.genStartCall(v, u, q("V"));
        g.genLookupStartCall(v, u, q("V"), 3);
        g.genEqualStartCall(v, u, q("V"), 4);
        g.genForeignStartCall(v, u, q("V"), f);
        g.genPrimaryStartCall(f, u, q("F"), v);
        g.genNextCall(v, u, q("V"), 7);
        g.genEqualNextCall(f, u, q("F"), 2, 9);
        // V fetches both ways, so its calls pass the direction variable; F is forward only, so it
        // gets the fixed forward constant.
        assertEquals("v.start( direction ); v.lookupStart( direction, 3 ); v.equalStart( direction, 4 )v.foreignStart( f, direction )"
            + "f.primaryStart( v, UlDefn.UL_FORWARD )v.next( direction )f.equalNext( UlDefn.UL_FORWARD, 2 )", In.norm(u));
        // The next calls also record their last argument as the use's next state: 7 for V and 9
        // for F.
        assertEquals(7, v.getNextState());
        assertEquals(9, f.getNextState());
    }

    static String assign(String c) {
        return added(c, () -> Code.gen.genDirectionalIntAssign(q(c), host(c), 1, 2));
    }

    @Test
    public void directionalIntAssignFollowsTheFetchDirection() {
        // V chooses 1 or 2 at run time; forward-only F gets the first value, and backward-only B
        // gets the second, written into its own host column n.
        assertEquals("((UlInteger) v._row._column._value[E.id]).setValue( ( direction == UlDefn.UL_FORWARD ) ? 1 : 2 );", assign("V"));
        assertEquals("((UlInteger) f._row._column._value[E.id]).setValue( 1 );", assign("F"));
        assertEquals("((UlInteger) b._row._column._value[E.n]).setValue( 2 );", assign("B"));
    }

    @Test
    public void flagBitsStateRefsAndCursorVariables() {
        Cursor v = In.cursors.get("V");
        // Successive calls on one cursor give -1 then -2; another cursor starts again at -1.
        assertEquals(-1, g.getNextFlagIndex(v));
        assertEquals(-2, g.getNextFlagIndex(v));
        assertEquals(-1, g.getNextFlagIndex(In.cursors.get("F")));
        g.genFlagBitRef(u, -1);
        g.genFlagBitSetReset(u, -2, true);
        g.genFlagBitSetReset(u, -1, false);
        g.genStateRef(u, 3);
        // Index -1 maps to flag slot 0 and -2 to slot 1.
        assertEquals("(c._flag_var[0])c._flag_var[1] = true; c._flag_var[0] = false; c._state[3]", In.norm(u));
        // Temporaries take consecutive slots, and each adds a labelled domain entry to the
        // cursor's code.
        assertEquals("c._sqlda_tmp._value[0]", g.allocCursorVar(v, host("B").getDomain(), "t", 0));
        assertEquals("c._sqlda_tmp._value[1]", g.allocCursorVar(v, host("V").getDomain(), "u", 0));
        assertTrue(In.norm(v.getCode()).contains("private static final UlDomain[] domains_temp = { UlDomain.alloc( "
            + "DomainDefs.DOMAIN_NUMERIC,10, 2 ), // t UlDomain.alloc( DomainDefs.DOMAIN_INT,4 ), // u"));
    }

    @Test
    public void onlyBlobHostExpressionsGetReferenceCounts() {
        Query q = q("V");
        // Only pic, V's BLOB host column, gets increment and decrement calls; its other host
        // column, id, adds nothing.
        assertEquals("UlBinary.incRefCount( DOMAIN_LONGBINARY_100, v._row._column._value[E.pic] ); "
            + "UlBinary.decRefCount( DOMAIN_LONGBINARY_100, v._row._column._value[E.pic] );", added("V", () -> {
                g.genBLOBIncRefCounts(In.cursors.get("V"), q.getCode(), use("V"), q);
                g.genBLOBDecRefCounts(In.cursors.get("V"), q.getCode(), use("V"), q);
            }));
    }

    @Test
    public void fillCallsReadIntoTheUsesRow() {
        TableUse v = use("V");
        Unit w = q("V").getCode();
        assertEquals("v.fill( v._row ); v.fillFromRowId( v._row._column._value[E.id], v._row ); v.fillFromMax( this, v._row, X.EE_Idx, 1 ); "
            + "v.fillFromMin( this, v._row, X.EE_Idx, 1 );", added("V", () -> {
                g.genFillRowCall(v, w);
                g.genFillFromRowIdCall(v, w, q("V"), host("V"));
                // B's key eix is given with V's use; true emits fillFromMax and false emits
                // fillFromMin.
                g.genFillFromMinMax(v, w, use("B").getKeyInfo(), v.getTable(), true);
                g.genFillFromMinMax(v, w, use("B").getKeyInfo(), v.getTable(), false);
            }));
    }
}
