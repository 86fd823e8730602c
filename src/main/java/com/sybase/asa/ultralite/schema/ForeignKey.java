/*
 * Describes a foreign key, parsed from positional arguments into a chain of entries, each naming
 * its own column and the primary column it refers to. Its id is not stored but counted from the
 * owning table's chains on each call. It therefore depends on Table.parseInit having linked those
 * chains and on which primary tables are used.
 */
package com.sybase.asa.ultralite.schema;

/**
 * A foreign key of a table, referring to a primary table.
 */
public class ForeignKey extends KeyInfo {

    /**
     * The emitted compare uses the foreign key's own columns.
     */
    public Index.IndexColumn getIndexColumns() {
        return _fkey_column_list;
    }

    /**
     * Written only when the primary table is used.
     */
    public boolean shouldBeOutput() {
        return _primary_table.isUsed();
    }

    /**
     * The position in the table's _index array: all its indexes, then the earlier foreign keys
     * that are written.
     */
    public int getId() {
        int id = 0;
        for (Index index = _table._index_list; index != null; index = index._next) {
            ++id;
        }
        // Example: two indexes plus earlier foreign keys of which one is written give id 3; keys
        // after this one are never counted.
        for (ForeignKey key = _table._fkey_list; key != null && key != this; key = key._next) {
            if (key.shouldBeOutput()) {
                ++id;
            }
        }
        return id;
    }

    public void setCopyToPrimaryFn(String fn) {
        _copy_to_primary_fn = fn;
    }

    public void setCopyToForeignFn(String fn) {
        _copy_to_foreign_fn = fn;
    }

    /**
     * args: String name, Integer flags, Table primary table, Index.IndexColumn[] in key order.
     */
    public void parseInit(Object[] args) {
        String name = (String)args[0];
        int flags = ((Integer)args[1]).intValue();
        Table primary_table = (Table)args[2];
        Index.IndexColumn[] columns = (Index.IndexColumn[])args[3];
        _name = name;
        _flags = flags;
        _primary_table = primary_table;
        _fkey_column_list = null;
        // Prepending from the last entry keeps the chain in key order.
        for (int i = columns.length - 1; i >= 0; i--) {
            columns[i]._next = _fkey_column_list;
            _fkey_column_list = columns[i];
        }
    }


    private String _copy_to_primary_fn;
    private String _copy_to_foreign_fn;

    public ForeignKey _next;
    public Table _primary_table;
    public Index.IndexColumn _fkey_column_list;
}
