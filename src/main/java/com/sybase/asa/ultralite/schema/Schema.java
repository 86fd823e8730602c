/*
 * Holds the parsed tables and, in parseInit, installs itself as its Analyzer session's schema.
 * dumpSchema writes every table's names, used flag and storage-ordered columns with their domains
 * into a new source unit. It then closes the unit and queues it on the session as a query, so it
 * needs parseInit to have set the session.
 */
package com.sybase.asa.ultralite.schema;

import com.sybase.asa.ultralite.Code;
import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.Parser;
import com.sybase.asa.ultralite.automata.Analyzer;

/**
 * The tables of the database the statements run against.
 */
public class Schema extends Parser.ParsedObject {

    public Analyzer getSession() {
        return _session;
    }

    public Table[] getTables() {
        return _tables;
    }

    /**
     * Writes each table and its columns, in storage order, as a debug unit handed to the session.
     */
    public void dumpSchema() {
        OutputSupport.Unit u = Code.gen.startSource("schema");
        for (Table table : _tables) {
            u.outObj(table);
            u.outNL();
            // Indents this table's lines; popDepth below restores the depth before the next table.
            u.pushDepth();
            u.outLine("_name[" + table.getName() + "]");
            u.outLine("_original_name[" + table.getOriginalName() + "]");
            u.outLine("_used[" + table.isUsed() + "]");
            for (Column col = table.getStorageOrderedColumnList(); col != null; col = col._next) {
                u.outLine("_column[" + col.getName()
                          + " " + col.getOriginalName()
                          + " domain " + col._domain.getDomainId()
                          + " " + col._domain.getLength()
                          + " " + col._domain.getScale()
                          + " nullable " + col.isNullable()
                          + " used " + col.isUsed() + "]");
            }
            u.popDepth();
        }
        // The unit is ended before it is added, so the session receives finished output.
        Code.gen.endSource(u);
        _session.addQuery(u);
    }

    /**
     * args: Analyzer session, Table[] tables. Makes this the session's schema.
     */
    public void parseInit(Object[] args) {
        Analyzer session = (Analyzer)args[0];
        Table[] tables = (Table[])args[1];
        _session = session;
        _tables = tables;
        // Sets the session's field directly, so a later parse of another Schema replaces this one.
        session._schema = this;
    }


    private Analyzer _session;
    private Table[] _tables;
}
