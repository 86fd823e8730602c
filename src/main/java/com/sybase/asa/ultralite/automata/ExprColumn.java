/*
 * Represents a column reference inside an expression, tied to its table through a ColumnUse and
 * taking its domain and nullability from the column. Code for the value, for the null flag and for
 * setting or resetting null goes to Code.gen. When a temporary-table column is connected and the
 * current query's main search does not embed that temporary table's use, the work is passed to the
 * temporary column instead. reInit replays the arguments saved by parseInit.
 */
package com.sybase.asa.ultralite.automata;

import com.sybase.asa.ultralite.Code;
import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.schema.Column;
import com.sybase.asa.ultralite.schema.Table;

import java.util.Vector;

public class ExprColumn extends Expr implements OutputSupport.Defs {

    public ExprColumn() {
    }

    /**
     * The expression is nullable exactly when the column is, and the column is marked used.
     */
    public ExprColumn(TableUse t, Column c) {
        _column_use = new ColumnUse(t, c);
        initExpr(c.isNullable(), false, false);
        c.markUsed();
    }

    public DomainUse getDomain() {
        return getColumn().getDomain();
    }

    /**
     * The expression is nullable if either its own flag or the column allows null.
     */
    public boolean isNullable() {
        return super.isNullable()
                         || getColumn().isNullable();
    }

    public void genReference(Query q) {
        Expr col_expr = null;
        ExprColumn p = _temp_table_column;
        // The search's embedded table uses are scanned until null; reaching the end passes the
        // reference to the temporary column, and finding its table use keeps this column.
        if (p != null) {
            TableUse root_temp_table = p.getTableUse();
            Search search = q.getMainNext();
            for (int i = 0;; i++) {
                TableUse t = search.embeddedTableUse(i);
                if (t == null) {
                    col_expr = p;
                    break;
                }
                // For example, if the main search embeds [A, T] and T is the temporary table's
                // use, the match at index 1 keeps this column's own table.
                if (t == root_temp_table) {
                    col_expr = null;
                    break;
                }
            }
        }
        if (col_expr != null) {
            col_expr.genReference(q);
            return;
        }
        OutputSupport.Unit code = q.getCode();
        TableUse tu = getTableUse();
        Code.gen.genColumnValueRef(code, tu, getColumn());
    }

    public void genNullReference(Query q) {
        Expr col_expr = null;
        ExprColumn p = _temp_table_column;
        // The same choice as genReference, between this column and the temporary column.
        if (p != null) {
            TableUse root_temp_table = p.getTableUse();
            Search search = q.getMainNext();
            for (int i = 0;; i++) {
                TableUse t = search.embeddedTableUse(i);
                if (t == null) {
                    col_expr = p;
                    break;
                }
                if (t == root_temp_table) {
                    col_expr = null;
                    break;
                }
            }
        }
        if (col_expr != null) {
            col_expr.genNullReference(q);
            return;
        }
        Column c = getColumn();
        OutputSupport.Unit code = q.getCode();
        TableUse tu = getTableUse();
        Code.gen.genColumnNullRef(code, tu, c);
    }

    public void genNullSetResetCode(Query q, boolean set) {
        Expr col_expr = null;
        ExprColumn p = _temp_table_column;
        // The same choice as genReference, with set telling the generator whether to set or reset
        // the null flag.
        if (p != null) {
            TableUse root_temp_table = p.getTableUse();
            Search search = q.getMainNext();
            for (int i = 0;; i++) {
                TableUse t = search.embeddedTableUse(i);
                if (t == null) {
                    col_expr = p;
                    break;
                }
                if (t == root_temp_table) {
                    col_expr = null;
                    break;
                }
            }
        }
        if (col_expr != null) {
            col_expr.genNullSetResetCode(q, set);
            return;
        }
        Column c = getColumn();
        OutputSupport.Unit code = q.getCode();
        TableUse tu = getTableUse();
        Code.gen.genColumnNullReset(code, tu, c, set);
    }

    /**
     * The link stays until replaced or until parseInit clears it.
     */
    public void connectTempTableColumn(ExprColumn temp_column) {
        _temp_table_column = temp_column;
    }

    public boolean isColumn() {
        return true;
    }

    TableUse getTableUse() {
        return _column_use.getTableUse();
    }

    public Column getColumn() {
        return _column_use.getColumn();
    }

    public ColumnUse getColumnUse() {
        return _column_use;
    }

    /**
     * Copies the value of e into this column.
     */
    public void genTempTableInit(Query q, Expr e) {
        e.genCopyToSelf(q, this);
    }

    public void dump(OutputSupport.Unit code, Vector visited) {
        if (visited.contains(this)) {
            return;
        }
        visited.addElement(this);
        code.outObj(this);
        code.outNL();
        code.pushDepth();
        Table t = getTableUse().getTable();
        Column c = getColumn();
        code.outLine("_table[" + t.getName() + "]");
        code.outLine("_name[" + c.getName() + "]");
        code.popDepth();
    }

    /**
     * The args are the column use, nullability as a Boolean, and a domain that is read but not
     * kept; the temporary column link is cleared, and the args are saved for reInit.
     */
    public void parseInit(Object[] args) {
        _initialArgs = args;
        ColumnUse col_use = (ColumnUse)args[0];
        boolean is_nullable = ((Boolean)args[1]).booleanValue();
        DomainUse dom = (DomainUse)args[2];
        _column_use = col_use;
        _temp_table_column = null;
        initExpr(is_nullable, false, false);
    }

    /**
     * Only parse-initialized instances have saved args; replaying them also clears any connected
     * temporary column.
     */
    public void reInit() {
	parseInit(_initialArgs);
    }

    private ColumnUse _column_use;
    private ExprColumn _temp_table_column;
    private Object [] _initialArgs;
}
