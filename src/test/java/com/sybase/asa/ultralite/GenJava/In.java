/*
 * Builds generator input lines from short specs, runs the Analyzer on them and keeps the session
 * and generated cursors of the last run in static fields that GenTableTest reads afterwards. cols,
 * key and cursor only build text. run prepends the domains di, dv, dn and db and the host variable
 * h that those lines refer to.
 */
package com.sybase.asa.ultralite.GenJava;

import static org.junit.Assert.assertTrue;

import com.sybase.asa.ultralite.Code;
import com.sybase.asa.ultralite.automata.Analyzer;
import com.sybase.asa.ultralite.automata.Cursor;
import java.io.StringReader;
import java.util.HashMap;

/** Builds inputs, runs the generator on them and keeps the session and cursors of the last run. */
final class In {
    /**
     * Cleared at the start of each run, then filled by name as the wrapped generator handles each
     * cursor.
     */
    static final HashMap<String, Cursor> cursors = new HashMap<String, Cursor>();
    static Analyzer session;

    /** Columns from "name id domain nullable" (domains di INT, dv VARCHAR 40, dn NUMERIC 10,2, db LONGBINARY 100). */
    static String cols(String... specs) {
        String b = "";
        for (String s : specs) {
            String[] p = s.split(" ");
            // "p1 1 di false" becomes: p1 = Column 1 "p1" "P1" di false.
            b += p[0] + " = Column " + p[1] + " \"" + p[0] + "\" \"" + p[0].toUpperCase() + "\" " + p[2] + " " + p[3] + "\n";
        }
        return b;
    }

    /** Key n, head its class and arguments before the columns: "c-" descending, "c!" early exit, "c>p" refers to p. */
    static String key(String n, String head, String cols) {
        String b = "", l = "";
        int i = 0;
        for (String c : cols.split(" ")) {
            // The marks are stripped before splitting, so "f_a>p2" yields column f_a and reference
            // p2; without ">" the reference is written as null.
            String[] p = c.replaceAll("[-!]", "").split(">");
            String e = n + "_" + i++;
            b += e + " = Index.IndexColumn " + p[0] + " " + !c.contains("-") + " " + c.contains("!") + " "
                + (p.length > 1 ? p[1] : "null") + "\n";
            l += e + " ";
        }
        // The name is quoted in after the class word, so key("fk1", "ForeignKey 55 P", "f_a>p2")
        // ends with: fk1 = ForeignKey "fk1" 55 P Index.IndexColumn[ fk1_0 ].
        return b + n + " = " + head.replaceFirst(" ", " \"" + n + "\" ") + " Index.IndexColumn[ " + l + "]\n";
    }

    /** Statement and cursor n over one use (named n in lower case) of t by key; its host expressions read columns ids. */
    static String cursor(String n, String t, String key, boolean fwd, boolean bwd, int... ids) {
        String b = "", hs = "", xs = "";
        // Each id adds a column use, an ExprColumn in domain di and one host variable h, so the
        // statement has as many host variables as the cursor reads columns.
        for (int id : ids) {
            b += n + "_u" + id + " = ColumnUse " + n + "_t " + id + " null\n"
                + n + "_x" + id + " = ExprColumn " + n + "_u" + id + " false di\n";
            hs += "h ";
            xs += n + "_x" + id + " ";
        }
        return "s" + n + " = Statement session \"S\" Statement.HostVar[ " + hs + "] Statement.HostVar[ ] false false false false "
            + fwd + " " + bwd + "\n" + n + "_t = TableUse \"" + n.toLowerCase() + "\" " + t + " " + key + " false ColumnUse[ ]\n"
            + b + n + "_s = Search TableUse[ " + n + "_t ]\n" + n + "_q = Query " + n + "_s null Expr[ ]\n" + n
            + " = Cursor \"SELECT\" true Expr[ " + xs + "] Query[ " + n + "_q ] " + n + "_q null Expr[ ] Expr[ ] session\n";
    }

    /** The whole generated text of class X, whitespace collapsed; the cursors are caught as Code.gen generates them. */
    static String run(String text) throws Exception {
        // The saved generator is restored in the finally block, so a failed parse does not leave
        // the wrapper installed for later tests.
        GenCode g = Code.gen;
        cursors.clear();
        Code.gen = new GenCode() {
            public void gen(Cursor c) {
                cursors.put(c.getName(), c);
                super.gen(c);
            }
        };
        // The generated text refers to this class name, as in X.PP_Idx.
        Code.className = "X";
        Code.innerClasses = true;
        session = new Analyzer();
        try {
            return norm(session.run(new StringReader("di = DomainUse 2 4 0\ndv = DomainUse 8 40 0\n"
                + "dn = DomainUse 3 10 2\ndb = DomainUse 12 100 0\nh = Statement.HostVar di\n" + text), false));
        } finally {
            Code.gen = g;
        }
    }

    static String norm(Object s) {
        return s.toString().replaceAll("\\s+", " ").trim();
    }

    /** s from the first from up to the next to (or the end). */
    static String slice(String s, String from, String to) {
        int i = s.indexOf(from);
        assertTrue(from, i >= 0);
        // to is searched from the position of from; when to is null or absent, the slice runs to
        // the end.
        int j = to == null ? -1 : s.indexOf(to, i);
        return s.substring(i, j < 0 ? s.length() : j);
    }
}
