/*
 * Models a table and, in parseInit, wires up the columns, indexes and foreign keys it receives.
 * Each gets this table as owner; columns get zero-based storage positions and a storage-order
 * chain, indexes get ids and a chain, and foreign keys a chain. Later code walks those chains to
 * find the index a foreign key refers to and to emit null resets for unwritten columns before an
 * insert.
 */
package com.sybase.asa.ultralite.schema;

import com.sybase.asa.ultralite.Code;
import com.sybase.asa.ultralite.Parser;
import com.sybase.asa.ultralite.automata.Query;
import com.sybase.asa.ultralite.automata.TableUse;

/**
 * A table: its columns in original and in storage order, its indexes and its foreign keys.
 */
public class Table extends Parser.ParsedObject {

    /**
     * The name of the generated class.
     */
    public String getName() {
        return _name;
    }

    public String getOriginalName() {
        return _original_name;
    }

    public String getRowType() {
        return Code.gen.getRowType(getName());
    }

    public String tableTypeName() {
        return Code.gen.getTableUseType(getName());
    }

    public Schema getSchema() {
        return _schema;
    }

    /**
     * True once a table use names this table.
     */
    public boolean isUsed() {
        return _used;
    }

    public void markUsed() {
        _used = true;
    }

    /**
     * The column with that id, or null.
     */
    public Column findColumn(int id) {
        Column[] columns = _columns;
        // Linear search over the original-order array; with duplicate ids the first wins.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getColumnId() == id) {
                return columns[i];
            }
        }
        return null;
    }

    /**
     * The first column in storage order; the rest follow through Column._next.
     */
    public Column getStorageOrderedColumnList() {
        return _column_list;
    }

    public Column[] getOriginalOrderedColumnList() {
        return _columns;
    }

    /**
     * The index whose columns are, in order and count, the primary columns of the foreign-key
     * entries; null if there is none.
     */
    public Index findIndexColumn(Index.IndexColumn fkey_list) {
        for (Index index = _index_list; index != null; index = index._next) {
            Index.IndexColumn ic = index._index_column_list;
            Index.IndexColumn fc = fkey_list;
            // Advances both chains together while the index column is the same object as the
            // entry's primary column.
            while (ic != null && fc != null && ic.getColumn() == fc._primary) {
                ic = ic._next;
                fc = fc._next;
            }
            // Both chains ending together means the same length and every column matched; index
            // (a, b) against a foreign key referring only to a leaves ic non-null and is rejected.
            if (ic == null && fc == null) {
                return index;
            }
        }
        return null;
    }

    /**
     * Before an insert's column values: each used, nullable column that the use does not write is
     * set null, or not-null when force_nonnull.
     */
    public void addDefaultValues(TableUse use, Query q, boolean force_nonnull) {
        for (Column col = _column_list; col != null; col = col._next) {
            if (col.isUsed() && col.isNullable() && !use.writesColumn(col)) {
                // The last argument is true to set null and false when force_nonnull asks for
                // not-null; columns are visited in storage order.
                Code.gen.genColumnNullReset(q.getCode(), use, col, !force_nonnull);
            }
        }
    }

    /**
     * args: Schema, String name, String original name, Column[] in original order, Column[] in
     * storage order, Index[], ForeignKey[]. The columns and keys are linked to this table and
     * chained through their _next fields.
     */
    public void parseInit(Object[] args) {
        Schema schema = (Schema)args[0];
        String name = (String)args[1];
        String original_name = (String)args[2];
        Column[] columns = (Column[])args[3];
        Column[] storage = (Column[])args[4];
        Index[] indexes = (Index[])args[5];
        ForeignKey[] fkeys = (ForeignKey[])args[6];

        _schema = schema;
        _name = name;
        _original_name = original_name;
        _columns = columns;
        for (int i = 0; i < columns.length; i++) {
            // The owner is set from this array too, so a column passed only here still gets it.
            columns[i]._table = this;
        }
        _column_list = null;
        // Prepending from the end yields the array order: storage [a, b, c] gives the chain a, b,
        // c with storage indexes 0, 1, 2.
        for (int i = storage.length - 1; i >= 0; i--) {
            Column col = storage[i];
            col._table = this;
            col._storage_index = i;
            col._next = _column_list;
            _column_list = col;
        }
        _index_list = null;
        for (int i = indexes.length - 1; i >= 0; i--) {
            Index index = indexes[i];
            index._table = this;
            // Ids follow array position from 0, and ForeignKey.getId counts past all of them.
            index._id = i;
            index._next = _index_list;
            _index_list = index;
        }
        _fkey_list = null;
        // Foreign keys get an owner and a chain only; their id is counted by ForeignKey.getId.
        for (int i = fkeys.length - 1; i >= 0; i--) {
            ForeignKey fkey = fkeys[i];
            fkey._table = this;
            fkey._next = _fkey_list;
            _fkey_list = fkey;
        }
    }


    private Schema _schema;
    private String _name;
    private String _original_name;
    private boolean _used;
    private Column[] _columns;
    private Column _column_list;

    public Index _index_list;
    public ForeignKey _fkey_list;
}
