/*
 * Links a table use to a column and to an optional expression that is written into that column. A
 * use built from a Column holds the column directly, while one set up by parseInit holds only the
 * column id and looks the column up on first use. genInitColumn emits the code that evaluates the
 * write expression and copies its value into the column.
 */
package com.sybase.asa.ultralite.automata;

import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.Parser;
import com.sybase.asa.ultralite.schema.Column;

import java.util.Vector;

public class ColumnUse extends Parser.ParsedObject {

    public ColumnUse() {
    }

    public ColumnUse(TableUse t, Column c) {
        _table_use = t;
        _column_id = c.getColumnId();
        _column = c;
    }

    public TableUse getTableUse() {
        return _table_use;
    }

    /**
     * The column is looked up by id through the table use only on the first call, marked used, and
     * cached, so later calls return the same object.
     */
    Column getColumn() {
        Column col = _column;
        if (col == null) {
            col = _table_use.getTable().findColumn(_column_id);
            col.markUsed();
            _column = col;
        }
        return col;
    }

    public void genInitColumn(OutputSupport.Unit after_code, Query q) {
        Expr write_expr = _write;
        // Without a write expression, no code is generated.
        if (write_expr == null) {
	    return;
	}
        Expr col_expr = getColumn().getExprColumn(_table_use);
        // The write expression's code is generated before the copy so that its value exists when
        // the column takes it, and an error in the copy signals an SQL error.
        write_expr.genCode(q);
        col_expr.genCopyToSelf(
                    q, write_expr, Expr.CopyIntoUnit.SIGNAL_SQL_ERROR);
    }

    Expr getInitExpr() {
        return _write;
    }

    public void dump(OutputSupport.Unit code, Vector visited) {
    }

    /**
     * The args order is fixed: table use, column id as an Integer, and write expression; the
     * column itself stays unresolved until getColumn is called.
     */
    public void parseInit(Object[] args) {
        TableUse t = (TableUse)args[0];
        int col_id = ((Integer)args[1]).intValue();
        Expr write_expr = (Expr)args[2];
        _table_use = t;
        _column_id = col_id;
        _write = write_expr;
    }


    TableUse _table_use;
    int _column_id;

    Column _column;
    Expr _write;
}
