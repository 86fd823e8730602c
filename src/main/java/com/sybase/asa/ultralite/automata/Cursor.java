/*
 * Holds a parsed cursor (host expressions, the list of queries with its root query, and fetch and
 * to-database expressions) and drives the generation of its code. parseInit must run first, since
 * it makes the root query; gen then records column metadata, opens the output units, drops orphan
 * queries, sets the fetch direction on the root and spreads it until stable, names and numbers the
 * queries, calls the generator and closes the units. The closed units are then handed to the
 * session. Generated code goes to the current code unit, which pushCode and popCode nest and
 * restore in pairs.
 */
package com.sybase.asa.ultralite.automata;

import com.sybase.asa.ultralite.Code;
import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.Parser;
import com.sybase.asa.ultralite.schema.Column;
import com.sybase.asa.ultralite.schema.Table;

import java.util.Vector;

public class Cursor extends Parser.ParsedObject implements OutputSupport.Defs {

    private boolean _is_readonly;

    /**
     * A per-query state counter handed out by getNextState; genAllQueries resets it to 1 before
     * each query, so each query numbers its states from 1.
     */
    private int _state;
    int getNextState() {
        return _state++;
    }

    /**
     * Stays -1 until gen counts the queries, and the getter reports 0 in that case.
     */
    private int _queries_with_state = -1;

    /**
     * When the cursor has no single table and a feature is given, message 26 is emitted, and null
     * is still returned.
     */
    public TableUse getOneTable(String feature) {
        if (_one_table == null && feature != null) {
            getSession().emitMessage(26,
                                "unsupported form of " + feature);
        }
        return _one_table;
    }

    void setName(String n) {
        _name = n;
        _type_name = Code.gen.cursorType(n);
    }

    /**
     * Needs the query list to be set; true when it holds more than one query.
     */
    boolean anySubqueries() {
        return _q_list.length > 1;
    }

    public String getName() {
        return _name;
    }

    public Exec getSimpleExecute() {
        return null;
    }

    void setStatement(Statement statement) {
        _statement = statement;
    }

    /**
     * The header units are created from the source unit, so the source must be opened first; the
     * data unit is opened before the code unit.
     */
    protected void startUnits() {
        _source = Code.gen.startSource(_name);
        _header = Code.gen.startHeader(_source, _name);
	_apiHeader = Code.gen.startAPIHeader(_source, _name);
        _code_data = _source.openNestedUnit();
        _code = _source.openNestedUnit();
        Code.gen.genCodeStart(_code);
    }

    /**
     * The header units are added to the session only when ending them returns a unit, and the
     * source is always added after them.
     */
    protected void endUnits() {
        OutputSupport.Unit header = Code.gen.endHeader(_header);
        OutputSupport.Unit apiHeader = Code.gen.endAPIHeader(_apiHeader);
        Code.gen.endSource(_source);
        Analyzer session = getSession();
        if (header != null) {
            session.addQuery(_header);
        }
        if (apiHeader != null) {
            session.addQuery(_apiHeader);
        }
        session.addQuery(_source);
    }

    String addCounter(DomainUse dom) {
        return Code.gen.allocCursorVar(this, dom, "counter", 0);
    }

    /**
     * Reads only the first fetch expression, so _fetch must hold at least one slot; it returns
     * null unless that slot is a host output.
     */
    Expr getDefaultExpr() {
        Expr expr = _fetch[0];
        if (expr != null && expr instanceof ExprHostOutput) {
            return ((ExprHostOutput)expr).getValue();
        }
        return null;
    }

    Analyzer getSession() {
        return _statement._session;
    }

    public void genAllQueries() {
        Query[] q_list = _q_list;
        if (q_list == null) {
            return;
        }
        int length = q_list.length;
        for (int idx = 0; idx < length; idx++) {
            _state = 1;
            q_list[idx].gen();
        }
    }

    public void queryUses(Query.TableUses uses) {
        Query[] q_list = _q_list;
        if (q_list == null) {
            return;
        }
        for (Query q : q_list) {
            uses.walk(q);
        }
    }

    public void genQueryComputedColumns(OutputSupport.Unit code) {
        Query[] q_list = _q_list;
        if (q_list == null) {
            return;
        }
        for (Query q : q_list) {
            q.genQueryComputedColumns(this, code);
        }
    }

    public String getTypeName() {
        return _type_name;
    }

    public Statement getStatement() {
        return _statement;
    }

    public Query getQuery() {
        return _query;
    }

    public Expr[] getTODB() {
        return _todb;
    }

    public Expr[] getFROMDB() {
        return _fetch;
    }

    public Expr[] getHostExprs() {
        return _host;
    }

    /**
     * Returns true at the first BLOB host expression, and false when there are no host
     * expressions.
     */
    public boolean anyInputHostVarsBLOBs() {
        if (_host == null) {
            return false;
        }
        for (Expr host : _host) {
            DomainUse d = host.getDomain();
            if (d.isBLOB()) {
                return true;
            }
        }
        return false;
    }

    public OutputSupport.Unit getHeader() {
        return _header;
    }

    public OutputSupport.Unit getAPIHeader() {
        return _apiHeader;
    }

    public OutputSupport.Unit getCode() {
        return _code;
    }

    /**
     * Makes a new unit nested under the current one current; popCode detaches it and makes the
     * returned unit current, so the calls must pair.
     */
    public OutputSupport.Unit pushCode() {
        OutputSupport.Unit code = _code;
        _code = code.openNestedUnit();
        return _code;
    }

    public OutputSupport.Unit popCode() {
        _code = _code.detachFromParent();
        return _code;
    }

    public int getNumberOfQueriesWithRetainedState() {
        int ret = _queries_with_state;
        return ret > 0 ? ret : 0;
    }

    void gen() {
        storeMetaDataInfo();
        startUnits();

        _locals = Code.gen.Locals();

        // Remove Orphans.
        //
        boolean changes = false;
        // Orphans are set to null first and then compacted into a new array in the same order, so
        // [a, b(orphan), c] becomes [a, c].
        Query[] q_list = _q_list;
        int length = q_list.length;
        for (int idx = 0; idx < length; idx++) {
            Query q = q_list[idx];
            if (q.isOrphan()) {
                q_list[idx] = null;
                changes = true;
            }
        }
        if (changes) {
            Vector vector = new Vector();
            for (int idx = 0; idx < length; idx++) {
                Query q = q_list[idx];
                if (q != null) {
                    vector.addElement(q);
                }
            }
            q_list = new Query[vector.size()];
            vector.copyInto(q_list);
            _q_list = q_list;
        }

        // Set uni-directional fetch.
        //
        Statement s = _statement;
        Query m = _query;
        // Forward-only fetching marks the root true and backward-only marks it false, while both
        // or neither leave it unchanged.
        if (s.doesForwardFetch()) {
            if (! s.doesBackwardFetch()) {
                m.markUniDirectional(true);
            }
        } else {
            if (s.doesBackwardFetch()) {
                m.markUniDirectional(false);
            }
        }
        // Propagation repeats until a full pass reports no change, because a change in one query
        // can affect queries that were already visited.
        for (;;) {
            boolean changed = false;
            q_list = _q_list;
            length = q_list.length;
            for (int idx = 0; idx < length; idx++) {
                Query q = q_list[idx];
                if (q.propagateUniDirection()) {
                    changed = true;
                }
            }
            if (! changed) {
                break;
            }
        }

        // Set Query name.
        //
        m.setQueryName(_name);
        // setQueryIndex takes the running index and returns the next one, and the final value is
        // the count of queries with retained state; only the root query keeps the cursor name.
        int qidx = 0;
        for (int idx = 0; idx < length; idx++) {
            Query q = q_list [idx];
            q.setCursor(this);
            qidx = q.setQueryIndex(qidx);
            if (q != m) {
                q.setQueryName(null);
            }
        }
        _queries_with_state = qidx;

        Code.gen.gen(this);
        endUnits();
    }

    public boolean needsStruct() {
        return true;
    }



    /**
     * A generator-supplied helper for allocating, initializing and emitting local variables; gen
     * gets one from Code.gen.Locals before generating any query.
     */
    public abstract static class Locals {

        public abstract String allocLocalVar(
                DomainUse dom, String basename, int null_init);

        public abstract void initLocalVar(
                DomainUse dom, String var);

        public abstract boolean initLocalVar(
                DomainUse dom, String var, int null_init);

        public abstract void outLocalVar(
                String type_name, String var);

        public abstract void scheduleBeforeReturnOutput(
                OutputSupport.Unit init_unit);

        public abstract int getNextLocalNullIndex();

        public abstract void detachLocalsUnit();

    }

    /**
     * The visited list stops repeated or cyclic visits between the cursor and its queries.
     */
    public void dump(OutputSupport.Unit code, Vector visited) {
        if (visited.contains(this)) {
            return;
        }
        visited.addElement(this);

        code.outObj(this);
        code.outNL();
        code.pushDepth();
        code.outLine("_is_read_only[" + _is_readonly + "]");
        code.outLine("_query[" + _query + "]");
        code.outArray("_host", _host);
        code.outArray("_q_list", _q_list);
        code.outArray("_fetch", _fetch);
        code.outArray("_todb", _todb);
        code.popDepth();

        if (_query != null) {
            _query.dump(code, visited);
        }

        Query[] q_list = _q_list;
        if (q_list == null) {
            return;
        }
        for (int i = 0, c = q_list.length; i < c; i++) {
            Query q = q_list [i];
            if (q != null) {
                q.dump(code, visited);
            }
        }
    }

    void dump() {
        OutputSupport.Unit c = Code.gen.startSource("automata");
        dump(c, new Vector());
        getSession()._schema.dumpSchema();
        Code.gen.endSource(c);
        getSession().addQuery(c);
    }

    /**
     * The args order is fixed, from statement type at 0 to session at 8, and the root query is set
     * up here with the statement type and the session's statement.
     */
    public void parseInit(Object[] args) {
        String statement_type = (String)args[0];
        boolean is_readonly = ((Boolean)args[1]).booleanValue();
        Expr[] host = (Expr[])args[2];
        Query[] q_list = (Query[])args[3];
        Query q = (Query)args[4];
        TableUse one_table = (TableUse)args[5];
        Expr[] fetch = (Expr[])args[6];
        Expr[] todb = (Expr[])args[7];
        Analyzer session = (Analyzer)args[8];

        _statement_type = statement_type;
        _is_readonly = is_readonly;
        _host = host;
        _q_list = q_list;
        _query = q;
        _one_table = one_table;
        _fetch = fetch;
        _todb = todb;
        _query.makeRootQuery(statement_type, session.getStatement());
    }

    /**
     * Runs only when generating Java; fetch slots that are host outputs of a column record that
     * column's and table's original names at the same index, and other slots are left unchanged.
     */
    public void storeMetaDataInfo() {
	if ( ! Code.generateJava ) {
	    return;
	}
	if (_fetch== null || _fetch.length == 0) {
	    return;
	}
	// The statement's name arrays must be at least as long as _fetch.
	for (int i=0; i < _fetch.length; i++) {
	    Expr column = _fetch[i];
	    if (column instanceof ExprHostOutput) {
		Expr val = ((ExprHostOutput)column).getValue();
		if (val instanceof ExprColumn) {
		    Column col = ((ExprColumn)val).getColumn();
		    Table ta = ((ExprColumn)val).getTableUse().getTable();
		    _statement._column_names_out [i] = col.getOriginalName ();
		    _statement._table_names_out [i] = ta.getOriginalName();
		}
	    }
	}
    }


    private String _statement_type;
    protected String _name;
    private String _type_name;

    protected Expr[] _host;
    protected Expr[] _fetch;
    protected Query _query;
    protected Expr[] _todb;

    private Query[] _q_list;
    private Statement _statement;

    /**
     * The data unit and the current code unit, both nested in the source unit; pushCode and
     * popCode replace _code.
     */
    OutputSupport.Unit _code_data;
    OutputSupport.Unit _code;
    private OutputSupport.Unit _header;
    private OutputSupport.Unit _apiHeader;
    private OutputSupport.Unit _source;
    private TableUse _one_table;

    /**
     * Set by gen and used by the generator while it builds this cursor's code.
     */
    public Locals _locals;
}
