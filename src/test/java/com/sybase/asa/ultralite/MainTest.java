/*
 * Runs Main in a child JVM on a written input file and checks the output file, exit code and error
 * text. Also checks the parse errors raised for malformed lines and the generator options that
 * Code holds in static fields: inner or top-level classes, and the automata dump. Because those
 * fields are shared, tearDown resets innerClasses to true after each test.
 */
package com.sybase.asa.ultralite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sybase.asa.ultralite.automata.StatementGenTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The start, the input format and the output options.
 */
public class MainTest {

    @After
    public void tearDown() {
        Code.innerClasses = true;
    }

    /**
     * The child JVM uses the test's Java home and class path, takes the input path and the class
     * name Company as arguments, and runs in dir, where Company.java is expected. waitFor blocks
     * until it exits so exitValue can be read.
     */
    private static Process start(File dir, String input) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Main.class.getName(), input, "Company")
                .directory(dir).start();
        p.waitFor();
        return p;
    }

    @Test
    public void startWritesTheClassFromTheInput() throws Exception {
        File dir = Files.createTempDirectory("gen").toFile();
        File input = new File(dir, "in.txt");
        // Renaming a column's original name shows that the output follows the input file.
        Files.write(input.toPath(), StatementGenTest.example().replace("\"EMP_NAME\"", "\"FULL_NAME\"").getBytes("UTF-8"));
        Process p = start(dir, input.getPath());
        assertEquals(0, p.exitValue());
        String out = new String(Files.readAllBytes(new File(dir, "Company.java").toPath()), "UTF-8");
        assertTrue(out.startsWith("import java.sql.*;\n"));
        // The top-level class opens with one index constant per table, numbered in order.
        assertTrue(out.contains("public class Company\n{\n    public static final int\n        DEPT_Idx = 0,\n        EMP_Idx = 1;\n"));
        for (String cls : new String[] {"EmpList extends UlPreparedStatement", "EmpEdit extends UlPreparedStatement",
                                        "Dept extends", "Emp extends"}) {
            assertTrue(cls, out.contains("    static class " + cls));
        }
        assertTrue(out.contains("\"FULL_NAME\","));
    }

    @Test
    public void startFailsOnABadLineWithItsNumber() throws Exception {
        File dir = Files.createTempDirectory("gen").toFile();
        File input = new File(dir, "in.txt");
        Files.write(input.toPath(), "# comment\nd = DomainUse 2 4 0\nc = Column 1 \"c\" \"C\" nowhere false\n".getBytes("UTF-8"));
        Process p = start(dir, input.getPath());
        assertEquals(1, p.exitValue());
        // The message on standard error is the input path, the line number and the text; the exit
        // code is 1 and no output file is written.
        assertEquals(input.getPath() + ": line 3: unknown name: nowhere\n", new String(p.getErrorStream().readAllBytes(), "UTF-8"));
        assertFalse(new File(dir, "Company.java").exists());
    }

    @Test
    public void badLinesAreReportedWithTheirNumbers() throws IOException {
        // Each case pairs bad input with the start of the expected message. The cases are a
        // missing "=", an unknown class, a name defined twice, a string where a number belongs, an
        // unclosed list, and a list element of the wrong class. In the last case d is defined only
        // later, and the error is still reported on the referring line.
        String[][] cases = {
            {"d = DomainUse 2 4 0\nd DomainUse 2 4 0\n", "line 2: expected: name = Class arg ..."},
            {"d = Nothing 1\n", "line 1: unknown class: Nothing"},
            {"d = DomainUse 2 4 0\nd = DomainUse 2 4 0\n", "line 2: name defined twice: d"},
            {"\nd = DomainUse \"two\" 4 0\n", "line 2: bad arguments for DomainUse"},
            {"d = DomainUse 2 4 0\nh = Statement.HostVar d\nv = Search TableUse[ d\n", "line 3: missing ]"},
            {"s = Search TableUse[ d ]\nd = DomainUse 2 4 0\n", "line 1: wrong element type in TableUse[ ]"},
        };
        for (String[] c : cases) {
            try {
                StatementGenTest.run(c[0], false);
                fail(c[1]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
            }
        }
    }

    @Test
    public void withoutInnerClassesTheClassesAreTopLevel() throws IOException {
        Code.className = "Company";
        // tearDown resets this after the test.
        Code.innerClasses = false;
        String out = new com.sybase.asa.ultralite.automata.Analyzer().run(
                new java.io.StringReader(StatementGenTest.example()), false);
        assertFalse(out.contains("static class"));
        // The first "\n}\n" closes class Company, which must end with the last index constant;
        // every generated class, index classes included, must come after it.
        int end = out.indexOf("\n}\n");
        assertTrue(out.substring(0, end).endsWith("EMP_Idx = 1;"));
        for (String cls : new String[] {"\nclass EmpList extends", "\nclass EmpEdit extends", "\nclass Dept extends",
                                        "class dept_pk extends", "class emp_dept_fk extends"}) {
            assertTrue(cls, out.indexOf(cls) > end);
        }
        assertFalse(out.substring(out.indexOf("\nclass Emp extends")).contains("class emp_pk"));
    }

    @Test
    public void dumpWritesTheAutomataAndTheSchema() throws IOException {
        // With dump true the output gains a class automata that lists cursors, queries and tables
        // with their fields; with dump false it has none.
        String out = StatementGenTest.run(StatementGenTest.example(), true);
        assertTrue(out.contains("static class automata extends UlPreparedStatement\n    {\n        Cursor EmpList\n"
                + "            _is_read_only[true]\n            _query[Query list_q]\n            _host[ExprColumn e_id]\n"));
        assertTrue(out.contains("        Query list_q\n            _root[true SELECT]\n            _parent[null]\n"
                + "            _state_index[0] _direction[1]\n            _table_use[e Emp]\n            _table_use[d Dept]\n"));
        assertTrue(out.contains("        Table emp\n            _name[Emp]\n            _original_name[EMP]\n"
                + "            _used[true]\n            _column[emp_id EMP_ID domain 2 4 0 nullable false used true]\n"));
        assertFalse(StatementGenTest.run(StatementGenTest.example(), false).contains("class automata"));
    }
}
