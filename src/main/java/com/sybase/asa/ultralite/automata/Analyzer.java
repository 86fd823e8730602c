/*
 * Drives one generation run. It registers itself with the parser as session, reads the input and
 * pairs each cursor with the most recent statement above it. It generates each cursor, then builds
 * one class: an index constant for every used table, followed by every unit queued through
 * addQuery, including each used table's generated class.
 */
package com.sybase.asa.ultralite.automata;

import com.sybase.asa.ultralite.Code;
import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.Parser;
import com.sybase.asa.ultralite.schema.Schema;
import com.sybase.asa.ultralite.schema.Table;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * The session: reads the input, generates every statement and used table, and collects the output
 * units in order.
 */
public class Analyzer {

    public Analyzer() {
    }

    /**
     * The statement being read; a Cursor's parseInit asks for it.
     */
    public Statement getStatement() {
        return _statement;
    }

    void setStatement(Statement statement) {
        _statement = statement;
    }

    public void addQuery(OutputSupport.Unit unit) {
        _queries.addElement(unit);
    }

    /**
     * An error: the run stops with it.
     */
    public void emitMessage(int number, String text) {
        throw new IllegalStateException("message " + number + ": " + text);
    }

    /**
     * Reads the input, gives each Cursor the Statement read before it and its name, generates the
     * cursors and then the used tables, and returns the text of the Code.className class. With dump,
     * each cursor's automata and the schema are written too.
     */
    public String run(Reader input, boolean dump) throws IOException {
        Parser parser = new Parser();
        parser.define("session", this);
        parser.parse(input);

        Vector<Cursor> cursors = new Vector<Cursor>();
        // A cursor that appears before any statement gets null.
        Statement statement = null;
        for (String name : parser.getNames()) {
            Object o = parser.get(name);
            if (o instanceof Statement) {
                statement = (Statement)o;
            } else if (o instanceof Cursor) {
                Cursor c = (Cursor)o;
                c.setStatement(statement);
                c.setName(name);
                cursors.addElement(c);
            }
        }
        for (Cursor c : cursors) {
            // Generation happens before the file unit is built, so any units queued through
            // addQuery during it come before the table classes in the output.
            c.gen();
            if (dump) {
                c.dump();
            }
        }

        OutputSupport.Unit file = new OutputSupport.Unit(Code.className + ".java");
        file.outLine("import java.sql.*;");
        file.outLine("import com.sybase.asa.ultralite.support.*;");
        file.outNL();
        file.outStr("public class " + Code.className);
        file.pushBrace();
        // Counts only used tables, in schema order, so the constants run 0, 1, 2 with no gaps for
        // unused tables.
        int id = 0;
        for (Table t : _schema.getTables()) {
            if (!t.isUsed()) {
                continue;
            }
            // The first used table opens the declaration and each later one adds a comma line,
            // giving one statement such as public static final int A_Idx = 0, B_Idx = 1;
            file.outLine(id == 0 ? "public static final int" : ",");
            file.pushDepth();
            file.outStr(t.getOriginalName() + "_Idx = " + id++);
            file.popDepth();

            OutputSupport.Unit u = new OutputSupport.Unit(t.getName() + ".java");
            // As nested classes, the table classes must be static to be created without an
            // instance of the outer class.
            if (Code.innerClasses) {
                u.outStr("static ");
            }
            u.outStr("class " + t.getName() + " extends com.sybase.asa.ultralite.support.Table");
            u.pushBrace();
            Code.gen.defRow(u, t);
            // The same unit is passed for both unit parameters, so everything genTableDef writes
            // ends up in the table's class.
            Code.gen.genTableDef(t, u, u);
            u.popBrace();
            addQuery(u);
        }
        // With no used tables no declaration was opened, so no semicolon is written.
        if (id > 0) {
            file.outEndStmt();
        }
        // Without inner classes the outer class closes here, and the queued units follow it as
        // top-level classes in the same file.
        if (!Code.innerClasses) {
            file.popBrace();
        }
        for (OutputSupport.Unit u : _queries) {
            file.outNL();
            file.outUnit(u);
        }
        if (Code.innerClasses) {
            file.popBrace();
        }
        return file.getText();
    }

    public Schema _schema;
    private Statement _statement;
    private Vector<OutputSupport.Unit> _queries = new Vector<OutputSupport.Unit>();
}
