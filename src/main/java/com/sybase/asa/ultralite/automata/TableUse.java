/*
 * Holds one table use, built by parseInit from positional arguments; parseInit also marks the
 * table as used. The table, key, direction and written columns are fixed after that. Code
 * generation later stores on the use the state of its next call and a pending start-state
 * placeholder, through the setters.
 */
package com.sybase.asa.ultralite.automata;

import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.Parser;
import com.sybase.asa.ultralite.schema.Column;
import com.sybase.asa.ultralite.schema.KeyInfo;
import com.sybase.asa.ultralite.schema.Table;

/**
 * One use of a table in a statement, scanned by one key, under a variable of its own name.
 */
public class TableUse extends Parser.ParsedObject {

    public Table getTable() {
        return _table;
    }

    /**
     * The use's variable in generated code.
     */
    public String getName() {
        return _name;
    }

    public KeyInfo getKeyInfo() {
        return _key;
    }

    public boolean getReversed() {
        return _reversed;
    }

    /**
     * The columns this use writes.
     */
    public ColumnUse[] getColumns() {
        return _columns;
    }

    /**
     * -1 until a next call records the state.
     */
    public int getNextState() {
        return _next_state;
    }

    public void setNextState(int state) {
        _next_state = state;
    }

    /**
     * The start-state placeholder of the use's initialize call, null when none is pending.
     */
    public OutputSupport.Unit getStateUnit() {
        return _state_unit;
    }

    public void setStateUnit(OutputSupport.Unit u) {
        _state_unit = u;
    }

    public boolean writesColumn(Column c) {
        for (ColumnUse cu : _columns) {
            // Identity comparison: only the very Column object held by a ColumnUse counts, and an
            // empty column array gives false.
            if (cu.getColumn() == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * args: String name, Table, KeyInfo key scanned by, Boolean reversed, ColumnUse[] columns
     * written. The table is marked used.
     */
    public void parseInit(Object[] args) {
        _name = (String)args[0];
        _table = (Table)args[1];
        _key = (KeyInfo)args[2];
        _reversed = ((Boolean)args[3]).booleanValue();
        _columns = (ColumnUse[])args[4];
        // Because the mark comes from parsing a use, Table.isUsed and ForeignKey.shouldBeOutput
        // reflect whether any statement touches the table.
        _table.markUsed();
    }


    private String _name;
    private Table _table;
    private KeyInfo _key;
    private boolean _reversed;
    private ColumnUse[] _columns;
    private int _next_state = -1;
    private OutputSupport.Unit _state_unit;
}
