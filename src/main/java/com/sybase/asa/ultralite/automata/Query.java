/*
 * Writes one fetch function per query: a resumable nested-loop scan over the table uses of its
 * search. gen needs setCursor to have been called, because getCode and gen read the cursor.
 * setQueryIndex decides whether the scan state lives in the cursor's state array or in a local
 * variable. Direction marking and propagation settle whether the function scans forward, backward
 * or either way. Code.gen writes the table-specific start, next and host variable code, and the
 * cursor hands out the state numbers.
 */
package com.sybase.asa.ultralite.automata;

import com.sybase.asa.ultralite.Code;
import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.Parser;
import com.sybase.asa.ultralite.GenJava.GenCursor;

import java.util.Vector;

/**
 * A query of a cursor: a search over table uses, the query it depends on, and the expressions it
 * produces. gen writes its fetch function into the cursor's code.
 */
public class Query extends Parser.ParsedObject {

    public Query() {
    }

    /**
     * Visits the table uses of queries in join order; _count numbers them across queries.
     */
    public abstract static class TableUses {

        /**
         * Left for subclasses to advance in use. walk itself never changes it, so it spans every
         * query walked with this visitor.
         */
        protected int _count;
        protected Query _q;

        public void walk(Query q) {
            _q = q;
            // Indexes are tried from 0 upward until embeddedTableUse returns null past the last
            // use.
            for (int i = 0;; i++) {
                TableUse tu = q._search.embeddedTableUse(i);
                if (tu == null) {
                    break;
                }
                use(tu);
            }
        }

        public abstract void use(TableUse tu);

        public int getCount() {
            return _count;
        }
    }

    /**
     * Its cursor's current code unit.
     */
    public OutputSupport.Unit getCode() {
        return _cursor.getCode();
    }

    public Search getMainNext() {
        return _search;
    }

    void setCursor(Cursor cursor) {
        _cursor = cursor;
    }

    void setQueryName(String name) {
        _name = name;
    }

    void makeRootQuery(String type, Statement statement) {
        _root = true;
        _statement_type = type;
    }

    /**
     * A query whose chain of queries it depends on does not reach the root query.
     */
    boolean isOrphan() {
        // Follows parent links toward the root. Reaching a query with no parent first means the
        // query is cut off, while the root itself is never an orphan.
        for (Query q = this; ! q._root; q = q._parent) {
            if (q._parent == null) {
                return true;
            }
        }
        return false;
    }

    void markUniDirectional(boolean forward) {
        _direction = forward ? 1 : -1;
    }

    /**
     * A query with variable direction takes the fixed direction of the query it depends on; true
     * when it did.
     */
    boolean propagateUniDirection() {
        // Only an undecided query copies, and only from a decided parent. A false result means
        // nothing changed, so a caller can repeat until no query reports a change.
        if (_direction == 0 && _parent != null && _parent._direction != 0) {
            _direction = _parent._direction;
            return true;
        }
        return false;
    }

    public boolean hasVariableDirection() {
        return _direction == 0;
    }

    public boolean isOnlyForwardDirection() {
        return _direction > 0;
    }

    /**
     * The fetch function's direction parameter, or the constant of a fixed direction.
     */
    public void genDirectionExpr(OutputSupport.Unit unit) {
        // Only a query that may run either way refers to the parameter. A fixed query writes the
        // matching constant in its place.
        unit.outStr(_direction == 0 ? "direction"
                    : _direction > 0 ? "UlDefn.UL_FORWARD" : "UlDefn.UL_BACKWARD");
    }

    /**
     * Only the root query keeps its scan state between fetch calls: it takes slot next of the
     * cursor's state array and returns next + 1.
     */
    int setQueryIndex(int next) {
        // For example, passing 0 to a root query gives it slot 0 and returns 1. A non-root query
        // returns next unchanged and marks itself -1, so gen declares a local state.
        if (_root) {
            _state_index = next;
            return next + 1;
        }
        _state_index = -1;
        return next;
    }

    public int getStateIndex() {
        return _state_index;
    }

    public void genOpenToDB() {
        // With no host expressions nothing is written. Otherwise host expression i is paired with
        // input host variable i, so the statement needs at least as many input variables as there
        // are host expressions.
        Expr[] host = _cursor.getHostExprs();
        if (host == null) {
            return;
        }
        Statement.HostVar[] vars = _cursor.getStatement().getHostVars(false);
        for (int i = 0; i < host.length; i++) {
            Code.gen.genFromHostVar(this, host[i], vars[i], i);
        }
    }

    /**
     * The input host variables, then the column values that the one table use writes.
     */
    public void genReqToDB() {
        genOpenToDB();
        // When getOneTable gives null, only the host variables are copied.
        TableUse tu = _cursor.getOneTable(null);
        if (tu == null) {
            return;
        }
        for (ColumnUse cu : tu.getColumns()) {
            cu.genInitColumn(getCode(), this);
        }
    }

    void genQueryComputedColumns(Cursor cursor, OutputSupport.Unit code) {
        if (_produces == null) {
            return;
        }
        for (Expr e : _produces) {
            e.genQueryComputedColumnData(cursor, code);
        }
    }

    private void genStateRef(OutputSupport.Unit u) {
        // A non-negative index means the state lives in the cursor's state array and survives
        // between calls. Otherwise the local state variable declared in gen is used.
        if (_state_index >= 0) {
            Code.gen.genStateRef(u, _state_index);
        } else {
            u.outStr("state");
        }
    }

    private void genStateAssign(OutputSupport.Unit u, int state) {
        genStateRef(u);
        u.outStr(" = ");
        u.outInt(state);
        u.outEndStmt();
    }

    /**
     * The fetch function: a nested-loop scan over the search's table uses that resumes in the
     * state left by the last call. State 0 starts the scan; each use's next call has a state of its
     * own, and a use that runs out goes back to the next call of the use before it. For the root
     * query each row is copied to the output host variables.
     */
    void gen() {
        Cursor cursor = _cursor;
        OutputSupport.Unit u = getCode();
        // A named query gets plain fetch. An unnamed one gets fetch plus a run-wide unique number,
        // such as fetch3, so unnamed functions do not clash.
        String fn = _name != null ? "fetch" : "fetch" + OutputSupport.uniqueInt();
        Code.gen.openFunction(cursor, u,
                "public boolean " + fn + "( UlCursor c, int direction ) throws SQLException", null);
        GenCursor.genTableUseVars(u, cursor);
        // Non-root queries start again at state 0 on every call, since their state is a fresh
        // local.
        if (_state_index < 0) {
            u.outVarDecl("int", "state = 0");
        }
        u.outLine("for( ;; )");
        u.pushBrace();
        u.outSwitchBeg();
        genStateRef(u);
        u.outSwitchEnd();
        // Any state without a case ends the fetch with false. This includes the state set after
        // the loop when the search has no table uses.
        u.outDefaultLabel();
        u.outReturn("false");
        // Case 0 starts every use's scan in join order. Each later case falls through into the
        // start call of the next use, so resuming at one use restarts all the uses after it.
        u.outCaseLabel(0);
        int prev = -1;
        for (int i = 0;; i++) {
            TableUse tu = _search.embeddedTableUse(i);
            if (tu == null) {
                break;
            }
            Code.gen.genStartCall(tu, u, this);
            int state = cursor.getNextState();
            u.outCaseLabel(state);
            u.outIfBeg();
            u.outChar('!');
            // When a use has no more rows, the first use leaves the state on its own next call and
            // the fetch returns false. Any later use sends the state back to the previous use's
            // next call and the loop retries from there.
            Code.gen.genNextCall(tu, u, this, state);
            u.outIfEnd();
            genStateAssign(u, prev < 0 ? state : prev);
            u.outLine(prev < 0 ? "return false;" : "continue;");
            u.outEndIf();
            Code.gen.genInitStateParm(tu);
            // prev is the state of the innermost use so far. For example, with uses given states 5
            // and 6, use 6 running out sets state 5 and continues.
            prev = state;
        }
        u.outEndSwitch();
        // Reached only when every use has produced a row, and leaves the for loop so a row can be
        // reported.
        u.outLine("break;");
        u.popBrace();
        // The next call resumes at the innermost use's next call. With no table uses, a fresh
        // state with no case is set, so the second call returns false.
        genStateAssign(u, prev < 0 ? cursor.getNextState() : prev);
        if (_root) {
            Expr[] fetch = cursor.getFROMDB();
            Statement.HostVar[] out = cursor.getStatement().getHostVars(true);
            // Only ExprHostOutput targets are copied, each to the output host variable with the
            // same index. Other fetch entries are skipped.
            for (int i = 0; fetch != null && i < fetch.length; i++) {
                if (fetch[i] instanceof ExprHostOutput) {
                    Code.gen.genToHostVar(this, ((ExprHostOutput)fetch[i]).getValue(), out[i], i);
                }
            }
        }
        u.outStr("return true");
        Code.gen.closeFunction(cursor, u, true);
    }

    public void dump(OutputSupport.Unit code, Vector visited) {
        if (visited.contains(this)) {
            return;
        }
        visited.addElement(this);
        code.outObj(this);
        code.outNL();
        code.pushDepth();
        code.outLine("_root[" + _root + " " + _statement_type + "]");
        code.outLine("_parent[" + _parent + "]");
        code.outLine("_state_index[" + _state_index + "] _direction[" + _direction + "]");
        for (int i = 0;; i++) {
            TableUse tu = _search.embeddedTableUse(i);
            if (tu == null) {
                break;
            }
            code.outLine("_table_use[" + tu.getName() + " " + tu.getTable().getName() + "]");
        }
        code.outArray("_produces", _produces);
        code.popDepth();
        if (_produces != null) {
            for (Expr e : _produces) {
                e.dump(code, visited);
            }
        }
    }

    /**
     * args: Search, Query it depends on (null for the main query), produced Expr[].
     */
    public void parseInit(Object[] args) {
        // The casts fail on wrongly typed arguments, and Parser reports those with the line
        // number.
        _search = (Search)args[0];
        _parent = (Query)args[1];
        _produces = (Expr[])args[2];
    }

    private Search _search;
    private Query _parent;
    private Expr[] _produces;

    private Cursor _cursor;
    private String _name;
    private boolean _root;
    private String _statement_type;
    // 1 forward only, -1 backward only, 0 either.
    private int _direction;
    /**
     * Stays -1 until setQueryIndex runs, so gen called before that uses a local state.
     */
    private int _state_index = -1;
}
