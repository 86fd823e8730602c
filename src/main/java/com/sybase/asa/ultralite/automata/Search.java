/*
 * Holds the array of table uses set by parseInit; callers step through it with embeddedTableUse
 * until it returns null, which marks the end.
 */
package com.sybase.asa.ultralite.automata;

import com.sybase.asa.ultralite.Parser;

/**
 * The table uses of a query's scan, in join order.
 */
public class Search extends Parser.ParsedObject {

    /**
     * The i-th table use, or null past the last.
     */
    public TableUse embeddedTableUse(int i) {
        return i < _uses.length ? _uses[i] : null;
    }

    /**
     * args: TableUse[] uses in join order.
     */
    public void parseInit(Object[] args) {
        _uses = (TableUse[])args[0];
    }


    private TableUse[] _uses;
}
