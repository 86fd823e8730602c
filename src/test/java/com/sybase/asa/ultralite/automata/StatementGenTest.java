/*
 * Generates the Company classes from examples/company.txt, or from variants made by textual
 * replacement, and checks the statement classes. The checks cover EmpList's open and its join
 * fetch, EmpEdit's insert, update and delete, subqueries, and the error for a positioned statement
 * without its table. example and run are public so MainTest can reuse them. run sets Code's static
 * className and innerClasses on every call because other tests change them.
 */
package com.sybase.asa.ultralite.automata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sybase.asa.ultralite.Code;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Statement classes generated from the example input and variants of it.
 */
public class StatementGenTest {

    public static String example() throws IOException {
        // The path is relative, so the tests must run from the project root.
        return new String(Files.readAllBytes(Paths.get("examples/company.txt")), "UTF-8");
    }

    public static String run(String input, boolean dump) throws IOException {
        Code.className = "Company";
        Code.innerClasses = true;
        return new Analyzer().run(new StringReader(input), dump);
    }

    private static String replace(String text, String from, String to) {
        // Failing when the text is absent makes a variant fail loudly if the example changes,
        // rather than silently testing the unchanged input.
        assertTrue(from, text.contains(from));
        return text.replace(from, to);
    }

    private static String section(String out, String from, String to) {
        int start = out.indexOf(from);
        // to is searched only after from, so the section ends at its first occurrence past the
        // start.
        return out.substring(start, out.indexOf(to, start));
    }

    @Test
    public void queryStatementOpensWithItsHostVariablesAndTableUses() throws IOException {
        String out = run(example(), false);
        String list = section(out, "static class EmpList", "static class EmpEdit");
        // The single host variable gives one input domain, INT 4, which is passed to super.
        assertTrue(list.contains("private static final UlDomain[] domains_in =\n        {\n"
                + "            UlDomain.alloc( DomainDefs.DOMAIN_INT,4 ),\n        };"));
        assertTrue(list.contains("super( con, domains_in );"));
        assertTrue(list.contains("{\n            \"EMP_NAME\",\n            \"DEPT_NAME\",\n            \"DEPT_ID\",\n        };"));
        assertTrue(list.contains("{\n            \"EMP\",\n            \"DEPT\",\n            \"DEPT\",\n        };"));
        // open casts host value 0 into e's emp_id before initialising the two uses, e with emp_pk
        // and d with dept_pk, both forward. The 2 passed to openBegin becomes 3 when the subquery
        // test adds a third table use.
        assertTrue(list.contains("public ResultSet open() throws SQLException\n        {\n            UlCursor c;\n\n"
                + "            c = openBegin( domains_out, null, 1, 2, column_names_out, table_names_out );\n"
                + "            UlInteger.cast( DOMAIN_INT_4, e._row._column._value[Emp.emp_id], c._sqlda_in._value[0] );\n"
                + "            c._use[0].initialize( Company.EMP_Idx, Emp.emp_pk_Idx, UlDefn.UL_FORWARD, 0, 1 );\n"
                + "            c._use[1].initialize( Company.DEPT_Idx, Dept.dept_pk_Idx, UlDefn.UL_FORWARD, 0, 2 );\n"
                + "            openEnd( c );\n            return (ResultSet)c;\n"));
        assertTrue(list.contains("open(  );\n            return true;"));
        assertTrue(list.contains("static final UlDomain DOMAIN_INT_4 =UlDomain.alloc( DomainDefs.DOMAIN_INT,4 );"));
        // A query statement gets no insert method.
        assertFalse(list.contains("insert("));
    }

    @Test
    public void fetchScansTheJoinAndCopiesTheRow() throws IOException {
        String out = run(example(), false);
        String fetch = section(out, "public boolean fetch", "public boolean executeStatement");
        // fetch resumes through c._state[0] and falls through its cases as a nested loop: 0 starts
        // e, 1 advances e and restarts d, and 2 advances d. When e runs out it stores 1 and
        // returns false. When d runs out it stores 1 and continues with the next e. After a row it
        // stores 2, so the next call resumes at d.next, and it then copies the three output
        // columns with fromDB.
        assertEquals("public boolean fetch( UlCursor c, int direction ) throws SQLException\n        {\n\n"
                + "            TableUse e = c._use[0];\n            TableUse d = c._use[1];\n"
                + "            for( ;; )\n            {\n                switch( c._state[0] )\n                {\n"
                + "                default:\n                    return false;\n                case 0:\n"
                + "                    e.start( UlDefn.UL_FORWARD );\n                case 1:\n"
                + "                    if( !e.next( UlDefn.UL_FORWARD ) )\n                    {\n"
                + "                        c._state[0] = 1;\n                        return false;\n                    }\n"
                + "                    d.start( UlDefn.UL_FORWARD );\n                case 2:\n"
                + "                    if( !d.next( UlDefn.UL_FORWARD ) )\n                    {\n"
                + "                        c._state[0] = 1;\n                        continue;\n                    }\n"
                + "                }\n                break;\n            }\n            c._state[0] = 2;\n"
                + "            UlChar.fromDB( this,  domains_out[0], c._sqlda_out._value[0], e._row._column._value[Emp.emp_name] );\n"
                + "            UlChar.fromDB( this,  domains_out[1], c._sqlda_out._value[1], d._row._column._value[Dept.dept_name] );\n"
                + "            UlInteger.fromDB( this,  domains_out[2], c._sqlda_out._value[2], d._row._column._value[Dept.dept_id] );\n"
                + "            return true;\n        }\n        ", fetch);
    }

    @Test
    public void nullableFetchTargetSetsTheOutputNullFlag() throws IOException {
        // Pointing d_id_u at column 2 of e makes fetch read the nullable Emp.dept_id, so fromDB
        // also takes its null flag and its result becomes output null flag 2.
        String out = run(replace(example(), "d_id_u = ColumnUse d 1 null", "d_id_u = ColumnUse e 2 null"), false);
        assertTrue(out.contains("c._sqlda_out._null[2] = UlInteger.fromDB( this,  domains_out[2], c._sqlda_out._value[2], "
                + "e._row._column._value[Emp.dept_id], (e._row._column._null[Emp.dept_id]) );"));
    }

    @Test
    public void directionFollowsTheStatementsFetch() throws IOException {
        String either = run(example(), false);
        assertTrue(section(either, "class EmpEdit", "executeStatement").contains("u.start( direction );"));
        // With every flag in that list set, EmpEdit's start follows the direction argument;
        // clearing the fifth fixes start and next to UL_BACKWARD.
        String backward = run(replace(example(), "false true true true true true", "false true true true false true"), false);
        assertTrue(backward.contains("u.start( UlDefn.UL_BACKWARD );"));
        assertTrue(backward.contains("if( !u.next( UlDefn.UL_BACKWARD ) )"));
    }

    /**
     * A subquery of the forward-only main query takes its direction, keeps no state between calls
     * and is initialised with the impossible state; an orphan query is dropped.
     */
    @Test
    public void subqueriesTakeTheDirectionAndOrphansAreRemoved() throws IOException {
        // sub_q's parent is list_q, so it joins the cursor. orphan_q's parent chain, sub_orphan
        // and then null, never reaches list_q, so orphan_q and its use d3 are dropped.
        String input = replace(example(), "Query[ list_q ]", "Query[ list_q orphan_q sub_q ]")
                + "d2 = TableUse \"d2\" dept dept_name_ix true ColumnUse[ ]\n"
                + "sub_q = Query sub_search list_q Expr[ ]\nsub_search = Search TableUse[ d2 ]\n"
                + "d3 = TableUse \"d3\" dept dept_pk false ColumnUse[ ]\n"
                + "orphan_q = Query orphan_search sub_orphan Expr[ ]\nsub_orphan = Query orphan_search null Expr[ ]\n"
                + "orphan_search = Search TableUse[ d3 ]\n";
        String list = section(run(input, false), "static class EmpList", "static class EmpEdit");
        assertFalse(list.contains("d3"));
        assertTrue(list.contains("c = openBegin( domains_out, null, 1, 3, column_names_out, table_names_out );"));
        // The subquery's use d2 is initialised with dept_name_ix, UL_BACKWARD, -1 and
        // UL_QS_IMPOSSIBLE.
        assertTrue(list.contains("c._use[2].initialize( Company.DEPT_Idx, Dept.dept_name_ix_Idx, UlDefn.UL_BACKWARD, -1, "
                + "UlDefn.UL_QS_IMPOSSIBLE );"));
        // The subquery's fetch is the last one in the section. It keeps its state in a local that
        // starts at 0 and copies no output columns.
        String sub = list.substring(list.lastIndexOf("public boolean fetch"));
        assertTrue(sub.contains("int state = 0;"));
        assertTrue(sub.contains("switch( state )"));
        assertTrue(sub.contains("d2.start( UlDefn.UL_FORWARD );"));
        assertFalse(sub.contains("fromDB"));
    }

    @Test
    public void positionedInsertUpdateAndDeleteWriteTheOneTable() throws IOException {
        String edit = section(run(example(), false), "static class EmpEdit", "public boolean fetch");
        // Insert and update load the row the same way: host values 0 and 1 are cast into emp_id
        // and emp_name, dept_id is copied from emp_id, and its null flag is cleared.
        String load = "            TableUse u = c._use[0];\n"
                + "            UlInteger.cast( DOMAIN_INT_4, u._row._column._value[Emp.emp_id], c._sqlda_in._value[0] );\n"
                + "            UlChar.cast( DOMAIN_VARCHAR_40, u._row._column._value[Emp.emp_name], c._sqlda_in._value[1] );\n"
                + "            UlInteger.copy( DOMAIN_INT_4, u._row._column._value[Emp.dept_id], u._row._column._value[Emp.emp_id] );\n"
                + "            u._row._column._null[Emp.dept_id] = false;\n";
        assertTrue(edit.contains("public void insert( UlCursor c ) \n        {\n\n            insertBegin();\n" + load
                + "            u.insert(  );\n            insertEnd();\n            return;\n"));
        assertTrue(edit.contains("updateBegin();\n" + load + "            u.update(  );\n            updateEnd();\n"));
        // Delete loads no values before removing the row.
        assertTrue(edit.contains("deleteBegin();\n            TableUse u = c._use[0];\n            u.delete(  );\n"));
    }

    @Test
    public void insertDefaultsUnwrittenNullableColumnsToNull() throws IOException {
        // Empties u's written-column list and rebinds u_name_u, so insert must set dept_id's null
        // flag right after taking the table use, and update must not.
        String input = replace(replace(example(), "ColumnUse[ u_dept_w ]", "ColumnUse[ ]"),
                               "u_name_u = ColumnUse u 3 null", "u_name_u = ColumnUse u 2 null");
        String edit = section(run(input, false), "static class EmpEdit", "public boolean fetch");
        String nulled = "TableUse u = c._use[0];\n            u._row._column._null[Emp.dept_id] = true;\n";
        assertTrue(section(edit, "insertBegin", "insertEnd").contains(nulled));
        assertFalse(section(edit, "updateBegin", "updateEnd").contains(nulled));
    }

    @Test
    public void positionedStatementWithoutOneTableFailsWithMessage26() throws IOException {
        try {
            // Replacing u with null in the cursor line leaves the positioned statement without its
            // one table.
            run(replace(example(), "] edit_q u Expr[", "] edit_q null Expr["), false);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("message 26: unsupported form of INSERT", e.getMessage());
        }
    }
}
