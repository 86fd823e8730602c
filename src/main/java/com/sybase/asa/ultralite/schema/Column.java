/*
 * Models one column, parsed from positional arguments; Table.parseInit then sets its owning table
 * and storage position and links it into the storage-order chain. getFlag reads the owning table's
 * index chain and countBLOBColumns walks the _next chain, so both need Table.parseInit to have
 * run. markUsed is called from outside and feeds the used bit.
 */
package com.sybase.asa.ultralite.schema;

import com.sybase.asa.ultralite.Parser;
import com.sybase.asa.ultralite.automata.DomainUse;
import com.sybase.asa.ultralite.automata.ExprColumn;
import com.sybase.asa.ultralite.automata.TableUse;

/**
 * A column of a table. Columns are chained in storage order through _next.
 */
public class Column extends Parser.ParsedObject {

    public int getColumnId() {
        return _column_id;
    }

    public String getName() {
        return _name;
    }

    public String getOriginalName() {
        return _original_name;
    }

    public Table getTable() {
        return _table;
    }

    public DomainUse getDomain() {
        return _domain;
    }

    public boolean isNullable() {
        return _nullable;
    }

    public void markUsed() {
        _used = true;
    }

    public boolean isUsed() {
        return _used;
    }

    public ExprColumn getExprColumn(TableUse tu) {
        return new ExprColumn(tu, this);
    }

    /**
     * 0x01 used, 0x02 nullable, 0x04 in the table's primary key, 0x10 in any index of the table.
     */
    public int getFlag() {
        // Example: a used, non-null column that appears only in the primary key gives 0x01 | 0x04
        // | 0x10, that is 0x15.
        int flag = 0;
        if (isUsed()) {
            flag |= 0x01;
        }
        if (_nullable) {
            flag |= 0x02;
        }
        // Every index and every entry is scanned; a column found in several indexes only sets the
        // same bits again.
        for (Index index = _table._index_list; index != null; index = index._next) {
            for (Index.IndexColumn ic = index._index_column_list; ic != null; ic = ic._next) {
                if (ic.getColumn() == this) {
                    flag |= 0x10;
                    if (index.isPrimaryKey()) {
                        flag |= 0x04;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Of this column and other, the one further along the storage order; null gives this.
     */
    public Column getMaxStorageIndex(Column other) {
        if (other == null) {
            return this;
        }
        // A tie keeps this: two columns at the same storage index return the receiver.
        return (other._storage_index > _storage_index) ? other : this;
    }

    /**
     * Records on the key this column's storage position, how far into the row its compare reads.
     */
    public void setStorageIndex(KeyInfo key) {
        // Writes into the key's package-visible field, so later readers of the key see this
        // column's position.
        key._storage_index = _storage_index;
    }

    /**
     * The number of BLOB columns from this one along _next.
     */
    public int countBLOBColumns() {
        int count = 0;
        // Counts from this column to the end of the chain, so the whole table is covered only when
        // called on the first storage-order column.
        for (Column col = this; col != null; col = col._next) {
            if (col._domain.isBLOB()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * args: Integer column id, String name, String original name, DomainUse, Boolean nullable.
     * The table and storage position are set by Table.parseInit.
     */
    public void parseInit(Object[] args) {
        int column_id = ((Integer)args[0]).intValue();
        String name = (String)args[1];
        String original_name = (String)args[2];
        DomainUse domain = (DomainUse)args[3];
        boolean nullable = ((Boolean)args[4]).booleanValue();
        _column_id = column_id;
        _name = name;
        _original_name = original_name;
        _domain = domain;
        _nullable = nullable;
    }


    private int _column_id;
    private String _name;
    private String _original_name;
    private boolean _nullable;
    private boolean _used;
    Table _table;
    /**
     * Zero-based position in the storage array given to Table.parseInit.
     */
    int _storage_index;

    public DomainUse _domain;
    public Column _next;
    public int _usage_order;
}
