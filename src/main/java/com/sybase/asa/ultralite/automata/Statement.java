/*
 * Carries an analysed statement filled once by parseInit from a positional argument array, which
 * also makes it its Analyzer session's current statement. Callers read the SQL text, the input or
 * output host variables and the generation flags. The output column and table name arrays are
 * public and sized from the output host variables, and they are left for direct writes through
 * those fields.
 */
package com.sybase.asa.ultralite.automata;

import com.sybase.asa.ultralite.Parser;

/**
 * An analysed SQL statement: its host variables and what code it needs.
 */
public class Statement extends Parser.ParsedObject {

    /**
     * A host variable of the statement.
     */
    public static class HostVar extends Parser.ParsedObject {

        public DomainUse getInputDomainUse() {
            return _domain;
        }

        /**
         * args: DomainUse domain.
         */
        public void parseInit(Object[] args) {
            _domain = (DomainUse)args[0];
        }


        private DomainUse _domain;
    }

    public String getSql() {
        return _sql;
    }

    public HostVar[] getHostVars(boolean output) {
        // True selects the output host variables, false the input ones.
        return output ? _output : _input;
    }

    public String getColumnNameOut(int i) {
        return _column_names_out[i];
    }

    public String getTableNameOut(int i) {
        return _table_names_out[i];
    }

    public boolean needsExecute() {
        return _needs_execute;
    }

    public boolean needsInsert() {
        return _needs_insert;
    }

    public boolean needsUpdate() {
        return _needs_update;
    }

    public boolean needsDelete() {
        return _needs_delete;
    }

    /**
     * A statement run without execute gives a Java result set.
     */
    public boolean javaResultSetProduced() {
        // Not stored: it always equals the negation of the execute flag, so the two cannot
        // disagree.
        return !needsExecute();
    }

    public boolean doesForwardFetch() {
        return _forward_fetch;
    }

    public boolean doesBackwardFetch() {
        return _backward_fetch;
    }

    /**
     * args: Analyzer session, String sql, HostVar[] input, HostVar[] output, Boolean
     * needs_execute, Boolean needs_insert, Boolean needs_update, Boolean needs_delete, Boolean
     * forward_fetch, Boolean backward_fetch. The statement becomes the session's current one, and
     * the output name arrays get one slot per output host variable.
     */
    public void parseInit(Object[] args) {
        Analyzer session = (Analyzer)args[0];
        _sql = (String)args[1];
        _input = (HostVar[])args[2];
        _output = (HostVar[])args[3];
        // Each flag argument must be a Boolean; a null or another type makes the cast or the
        // unboxing throw.
        _needs_execute = ((Boolean)args[4]).booleanValue();
        _needs_insert = ((Boolean)args[5]).booleanValue();
        _needs_update = ((Boolean)args[6]).booleanValue();
        _needs_delete = ((Boolean)args[7]).booleanValue();
        _forward_fetch = ((Boolean)args[8]).booleanValue();
        _backward_fetch = ((Boolean)args[9]).booleanValue();
        _session = session;
        session.setStatement(this);
        // One null slot per output host variable, so three outputs give two arrays of length
        // three, and getColumnNameOut with an index of three or more throws.
        _column_names_out = new String[_output.length];
        _table_names_out = new String[_output.length];
    }


    public Analyzer _session;
    public String[] _column_names_out;
    public String[] _table_names_out;

    private String _sql;
    private HostVar[] _input;
    private HostVar[] _output;
    private boolean _needs_execute;
    private boolean _needs_insert;
    private boolean _needs_update;
    private boolean _needs_delete;
    private boolean _forward_fetch;
    private boolean _backward_fetch;
}
