/*
 * Runs the generator through In.run on two hand-built schemas and asserts on slices of the output
 * with whitespace collapsed. The slices cover each table's row layout, the index and foreign-key
 * classes with their compare and copy methods, and the flag bitmaps set in each table constructor.
 * FK gives table P three indexes that F's foreign keys refer to, plus one key to Q, which the
 * schema's table list leaves out. T has an unused column in the middle of its storage order. Every
 * test reruns the generator, so In's static session and cursors always belong to the last In.run
 * call.
 */
package com.sybase.asa.ultralite.GenJava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The table class and its foreign keys, on the text generated for the used tables. */
public class GenTableTest {
    /** P with three indexes; F with foreign keys to the unused Q and three to P; all columns of P and F used. */
    static final String FK = "schema = Schema session Table[ P F ]\n"
        + In.cols("p1 1 di false", "p2 2 dn false", "p3 3 dv true", "f_a 1 dn true", "f_b 2 dn false", "f_c 3 dv true",
                  "f_d 4 di false", "q1 1 di false")
        + In.key("P_pk", "Index 3 true", "p1") + In.key("P_ix", "Index 0 false", "p2 p3") + In.key("P_ix2", "Index 53 false", "p2")
        + "P = Table schema \"P\" \"PP\" Column[ p1 p2 p3 ] Column[ p1 p3 p2 ] Index[ P_pk P_ix P_ix2 ] ForeignKey[ ]\n"
        + "Q = Table schema \"Q\" \"QQ\" Column[ q1 ] Column[ q1 ] Index[ ] ForeignKey[ ]\n"
        + In.key("F_pk", "Index 3 true", "f_d") + In.key("fk_u", "ForeignKey 4 Q", "f_a>q1") + In.key("fk1", "ForeignKey 55 P", "f_a>p2")
        + In.key("fk2", "ForeignKey 4 P", "f_b>p2 f_c>p3") + In.key("fk3", "ForeignKey 4 P", "f_d>p1")
        + "F = Table schema \"F\" \"FF\" Column[ f_a f_b f_c f_d ] Column[ f_a f_b f_c f_d ] Index[ F_pk ] ForeignKey[ fk_u fk1 fk2 fk3 ]\n"
        + In.cursor("CP", "P", "P_pk", true, false, 1, 2, 3) + In.cursor("CF", "F", "F_pk", true, false, 1, 2, 3, 4);

    /** T: d is unused and stored second; T_ix runs into d after three used columns, T_ix0 and the foreign key T_fk start with it. */
    static final String T = "schema = Schema session Table[ T ]\n"
        + In.cols("a 1 di false", "b 2 dv true", "c 3 dn false", "d 4 di true", "e 5 dv false")
        + In.key("T_pk", "Index 3 true", "a") + In.key("T_ix", "Index 0 false", "b e-! c d a") + In.key("T_ix0", "Index 0 false", "d a")
        + In.key("T_fk", "ForeignKey 4 T", "d>a")
        + "T = Table schema \"T\" \"TT\" Column[ a b c d e ] Column[ a d c b e ] Index[ T_pk T_ix T_ix0 ] ForeignKey[ T_fk ]\n"
        + In.cursor("CT", "T", "T_pk", true, false, 1, 2, 3, 5);

    /**
     * Uses each expected part as its own failure message, so a miss shows which fragment was
     * absent.
     */
    static void has(String text, String... parts) {
        for (String s : parts) {
            assertTrue(s, text.contains(s));
        }
    }

    @Test
    public void tableClassHasRowIndexesAndConstructor() throws Exception {
        // P stores p1 p3 p2, so Row follows that order and ROW_ORDER maps declaration order back
        // to slots: p1 0, p2 2, p3 1. The nullable p3 sits at slot 1, giving _nullable 0x2. p3 and
        // p2 (slots 1 and 2) give _indexed 0x2|0x4 = 0x6, and p1 gives _prime_key 0x1.
        // _max_how_many 2 is the HOW_MANY of the two-column P_ix.
        has(In.slice(In.run(FK), "class P ", "class F "),
            "Row = { UlDomain.alloc( DomainDefs.DOMAIN_INT,4 ) /* p1 */, UlDomain.alloc( DomainDefs.DOMAIN_VARCHAR,40 ) /* p3- nullable: "
            + "bit index */, UlDomain.alloc( DomainDefs.DOMAIN_NUMERIC,10, 2 ) /* p2 */, }; static final short[] ROW_ORDER = "
            + "{ 0 /* p1 */, 2 /* p2 */, 1 /* p3 */, }; public static final int p1 = 0, p3 = 1, p2 = 2;",
            "P_pk( com.sybase.asa.ultralite.support.Table table ) { super( table, UlDefn.ULI_NO_FLAG|UlDefn.ULI_UNIQUE_INDEX|UlDefn.ULI_UNIQUE_KEY",
            "v = UlInteger.compare( r1._column._value[P.p1], r2._column._value[P.p1] ); // p1 return v; } static final short HOW_MANY = 1;",
            "v = UlNumeric.compare( r1._column._value[P.p2], r2._column._value[P.p2] ); // p2 if( v != 0 ) return v; v = UlChar.compare( coll, "
            + "r1._column._value[P.p3], r1._column._null[P.p3], r2._column._value[P.p3], r2._column._null[P.p3] ); // p3 return v; } "
            + "static final short HOW_MANY = 2;",
            "super( table, UlDefn.ULI_NO_FLAG|UlDefn.ULI_UNIQUE_INDEX|UlDefn.ULI_FOREIGN|UlDefn.ULI_CHECK_ON_COMMIT|UlDefn.ULI_NULLABLE, HOW_MANY );",
            "P_pk_Idx = 0, P_ix_Idx = 1, P_ix2_Idx = 2; public P( com.sybase.asa.ultralite.support.UlDatabase db ) { super( db, \"PP\", Row ); "
            + "_index = new com.sybase.asa.ultralite.support.UlIndex[] { new P_pk(this), new P_ix(this), new P_ix2(this), }; _nullable = "
            + "new byte[]{(byte)0x2}; _indexed = new byte[]{(byte)0x6}; _prime_key = new byte[]{(byte)0x1}; _max_how_many = 2; "
            + "_row_order = ROW_ORDER; _blob_count = 0; }");
    }

    @Test
    public void unusedColumnIsLeftOutButTakesTheNextUsedSlot() throws Exception {
        String out = In.run(T);
        // Storage order a d c b e with d dropped leaves slots a 0, c 1, b 2, e 3, so ROW_ORDER,
        // listed in declaration order a b c e, reads 0 2 1 3.
        assertEquals("Row = { UlDomain.alloc( DomainDefs.DOMAIN_INT,4 ) /* a */, UlDomain.alloc( DomainDefs.DOMAIN_NUMERIC,10, 2 ) /* c */, "
            + "UlDomain.alloc( DomainDefs.DOMAIN_VARCHAR,40 ) /* b- nullable: bit index */, UlDomain.alloc( DomainDefs.DOMAIN_VARCHAR,40 ) "
            + "/* e */, }; static final short[] ROW_ORDER = { 0 /* a */, 2 /* b */, 1 /* c */, 3 /* e */, }; public static final int "
            + "a = 0, c = 1, b = 2, e = 3; static ", In.slice(out, "Row =", "class T_pk "));
        // The unused d, stored between a and c, still gets usage order 1, the slot of c, the next
        // used column.
        assertEquals(1, In.session._schema.getTables()[0].findColumn(4)._usage_order);
        // b is the nullable used column at slot 2, giving 0x4. c, b and e (slots 1 to 3) give
        // _indexed 0x2+0x4+0x8 = 0xe.
        has(out, "_nullable = new byte[]{(byte)0x4}; _indexed = new byte[]{(byte)0xe}; _prime_key = new byte[]{(byte)0x1};");
    }

    @Test
    public void compareStopsAtTheFirstUnusedKeyColumn() throws Exception {
        String out = In.run(T);
        // T_ix's compare decrements how_many after each column. e is descending, so r2 is passed
        // before r1, and its early-exit mark adds a return once how_many reaches zero. The chain
        // stops at c because d is unused, so HOW_MANY is 3: b, e and c.
        has(In.slice(out, "class T_ix ", "class T_ix0 "), "byte v; v = UlChar.compare( coll, r1._column._value[T.b], r1._column._null[T.b], "
            + "r2._column._value[T.b], r2._column._null[T.b] ); // b if( v != 0 ) return v; --how_many; v = UlChar.compare( coll, "
            + "r2._column._value[T.e], r1._column._value[T.e] ); // e if( v != 0 ) return v; --how_many; if( how_many <= 0 ) return v; "
            + "v = UlNumeric.compare( r1._column._value[T.c], r2._column._value[T.c] ); // c return v; } static final short HOW_MANY = 3; }");
        // T_ix0 and T_fk begin with the unused d, so they compare no column and return 0.
        has(In.slice(out, "class T_ix0 ", "class T_fk "), "v = 0; return v; } static final short HOW_MANY = 0; }");
        has(In.slice(out, "class T_fk ", "T_pk_Idx"), "byte v; v = 0; return v; }");
        assertFalse(out.contains("( r1 == r2 )"));
        has(out, "_max_how_many = 3;");
    }

    @Test
    public void flagBitmapsGoOnInASecondByte() throws Exception {
        // Ten columns push the bitmaps past eight bits: ci sits in slot i-1, so c9 and c10 land in
        // the second byte.
        String b = "schema = Schema session Table[ W ]\n", l = "";
        int[] ids = new int[10];
        for (int i = 1; i <= 10; i++) {
            // c1 takes the long binary domain, which counts toward _blob_count; c2, c8 and c10 are
            // nullable.
            b += In.cols("c" + i + " " + i + (i == 1 ? " db " : " di ") + (i == 2 || i == 8 || i == 10));
            l += "c" + i + " ";
            ids[i - 1] = i;
        }
        // c2 and c8 give 0x2|0x80 = 0x82, and c10 gives 0x2 in the second byte. c9 is the primary
        // key (0x1 in the second byte); although c9 is also in wix, only c10 sets an _indexed bit.
        has(In.run(b + In.key("wpk", "Index 3 true", "c9") + In.key("wix", "Index 0 false", "c10 c9") + "W = Table schema \"W\" \"WW\" Column[ "
                   + l + "] Column[ " + l + "] Index[ wpk wix ] ForeignKey[ ]\n" + In.cursor("CW", "W", "wpk", true, false, ids)),
            "_nullable = new byte[]{(byte)0x82, (byte)0x2}; _indexed = new byte[]{(byte)0x0, (byte)0x2}; _prime_key = new byte[]{(byte)0x0, "
            + "(byte)0x1}; _max_how_many = 2; _row_order = ROW_ORDER; _blob_count = 1;");
    }

    @Test
    public void foreignKeyClassComparesCopiesAndInitializes() throws Exception {
        // fk1 maps nullable f_a onto non-nullable p2. Copying toward P counts a null source
        // instead of assigning it, and with one column any null means all nulls. Copying back
        // always clears f_a's null flag. The key is initialised with P's index 2, P_ix2, whose
        // only column is the referenced p2.
        has(In.slice(In.run(FK), "class fk1 ", "class fk2 "),
            "super( table, UlDefn.ULI_NO_FLAG|UlDefn.ULI_UNIQUE_INDEX|UlDefn.ULI_UNIQUE_KEY|UlDefn.ULI_FOREIGN|UlDefn.ULI_CHECK_ON_COMMIT|"
            + "UlDefn.ULI_NULLABLE, HOW_MANY );",
            "byte v; v = UlNumeric.compare( r1._column._value[F.f_a], r1._column._null[F.f_a], r2._column._value[F.f_a], r2._column._null[F.f_a] );",
            "src ) { int count_nulls = 0; if( src._column._null[F.f_a] ) { ++count_nulls; } else { dst._column._value[P.p2].assign( "
            + "src._column._value[F.f_a], dst._table._domains[P.p2] ); } switch( count_nulls ) { case 0: return UlDefn.UL_NO_NULLS; "
            + "default: return UlDefn.UL_ALL_NULLS; } } public void copyToForeign(",
            "src ) { dst._column._null[F.f_a] = false; dst._column._value[F.f_a].assign( src._column._value[P.p2], dst._table._domains[F.f_a] ); }",
            "initialize( db, db._table[X.PP_Idx]._index[2] ); } static final short HOW_MANY = 1; }");
    }

    @Test
    public void copiesOfSeveralOrNonNullableColumns() throws Exception {
        String out = In.run(FK);
        // fk2 assigns non-nullable f_b directly and passes f_c's null flag on to the nullable p3.
        // With two columns the switch separates all nulls (2) from some (1). The key is
        // initialised with P_ix, index 1, which holds p2 and p3.
        has(In.slice(out, "class fk2 ", "class fk3 "),
            "src ) { int count_nulls = 0; dst._column._value[P.p2].assign( src._column._value[F.f_b], dst._table._domains[P.p2] ); "
            + "if( src._column._null[F.f_c] ) { ++count_nulls; dst._column._null[P.p3] = true; } else { dst._column._null[P.p3] = false; "
            + "dst._column._value[P.p3].assign( src._column._value[F.f_c], dst._table._domains[P.p3] ); } switch( count_nulls ) { case 0: "
            + "return UlDefn.UL_NO_NULLS; case 2: return UlDefn.UL_ALL_NULLS; default: return UlDefn.UL_SOME_NULLS; } }",
            "src ) { dst._column._value[F.f_b].assign( src._column._value[P.p2], dst._table._domains[F.f_b] ); if( src._column._null[P.p3] ) "
            + "{ dst._column._null[F.f_c] = true; } else { dst._column._null[F.f_c] = false; dst._column._value[F.f_c].assign( "
            + "src._column._value[P.p3], dst._table._domains[F.f_c] ); } }",
            "._index[1] );");
        String k3 = In.slice(out, "class fk3 ", "F_pk_Idx");
        // f_d is not nullable, so fk3 returns no-nulls without counting. It is initialised with
        // P_pk, index 0, which holds p1.
        has(k3, "src ) { dst._column._value[P.p1].assign( src._column._value[F.f_d], dst._table._domains[P.p1] ); return UlDefn.UL_NO_NULLS; }",
            "._index[0] );");
        assertFalse(k3.contains("count_nulls"));
    }

    @Test
    public void keyToAnUnusedTableIsNotWritten() throws Exception {
        String out = In.run(FK);
        // fk_u refers to Q, which the schema's table list leaves out, so F gets no class or index
        // number for it and fk1 to fk3 take 1 to 3. f_a and f_c (slots 0 and 2) give 0x5, and f_d
        // at slot 3 gives _prime_key 0x8.
        has(out, "F_pk_Idx = 0, fk1_Idx = 1, fk2_Idx = 2, fk3_Idx = 3; public F(",
            "{ new F_pk(this), new fk1(this), new fk2(this), new fk3(this), }; _nullable = new byte[]{(byte)0x5}; _indexed = "
            + "new byte[]{(byte)0x0}; _prime_key = new byte[]{(byte)0x8}; _max_how_many = 2;");
        assertFalse(out.contains("fk_u"));
    }
}
