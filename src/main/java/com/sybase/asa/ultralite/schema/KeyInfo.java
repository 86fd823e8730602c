/*
 * Base of Index and ForeignKey. Its package-visible fields are set from outside: name and flags by
 * the subclass parseInit, owning table and index ids by Table.parseInit, and storage index by
 * Column.setStorageIndex.
 */
package com.sybase.asa.ultralite.schema;

import com.sybase.asa.ultralite.Parser;

/**
 * What an index and a foreign key share: a named, flagged key over a list of columns.
 */
public abstract class KeyInfo extends Parser.ParsedObject {

    public String getName() {
        return _name;
    }

    public int getId() {
        return _id;
    }

    public int getIndexFlags() {
        return _flags;
    }

    public abstract Index.IndexColumn getIndexColumns();

    /**
     * True when the key's class is written with its table.
     */
    public abstract boolean shouldBeOutput();

    public void setCmpFn(String fn) {
        _cmp_fn = fn;
    }

    /**
     * The number of leading key columns that are used, the columns the compare may read.
     */
    public int getHowMany() {
        int how_many = 0;
        for (Index.IndexColumn ic = getIndexColumns(); ic != null; ic = ic._next) {
            if (!ic.getColumn().isUsed()) {
                // Stops at the first unused column, so used, unused, used gives 1, not 2.
                break;
            }
            ++how_many;
        }
        return how_many;
    }


    String _name;
    int _flags;
    int _id;
    Table _table;
    String _cmp_fn;
    int _storage_index;
}
