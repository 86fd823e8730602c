/*
 * Wraps an expression as the target of an output host variable. Domain, reference, null handling
 * and reinitialization all pass straight to the wrapped value, so generators treat the target like
 * that value.
 */
package com.sybase.asa.ultralite.automata;

import com.sybase.asa.ultralite.OutputSupport;

import java.util.Vector;

/**
 * A fetch target: its value goes to an output host variable.
 */
public class ExprHostOutput extends Expr {

    public Expr getValue() {
        return _value;
    }

    public DomainUse getDomain() {
        return _value.getDomain();
    }

    public void genReference(Query q) {
        _value.genReference(q);
    }

    public void genNullReference(Query q) {
        _value.genNullReference(q);
    }

    public void genNullSetResetCode(Query q, boolean set) {
        _value.genNullSetResetCode(q, set);
    }

    public void reInit() {
        _value.reInit();
    }

    public void dump(OutputSupport.Unit code, Vector visited) {
        // visited guards against shared or cyclic expression graphs, so each node is dumped only
        // once. The wrapped value appears one level deeper.
        if (visited.contains(this)) {
            return;
        }
        visited.addElement(this);
        code.outObj(this);
        code.outNL();
        code.pushDepth();
        _value.dump(code, visited);
        code.popDepth();
    }

    /**
     * args: Expr value, the expression whose value goes to the output host variable.
     */
    public void parseInit(Object[] args) {
        _value = (Expr)args[0];
    }


    private Expr _value;
}
