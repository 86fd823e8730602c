/*
 * Completes the Java generator with the pieces every cursor and table share: the cursor type,
 * boolean literals, the not-null error call and cast calls. It also keeps the largest domain count
 * it is told of.
 */
package com.sybase.asa.ultralite.GenJava;

import com.sybase.asa.ultralite.OutputSupport.Unit;
import com.sybase.asa.ultralite.automata.Expr;
import com.sybase.asa.ultralite.automata.Query;

/**
 * The concrete Java generator that Code.gen holds.
 */
public class GenCode extends GenCursor
{
    /**
     * The largest domain array length given to setMaxDomainCount.
     */
    private int _max_domain_count;

    public GenCode()
    {
    }

    public String cursorType( String name )
    {
        // Every cursor gets the one runtime type UlCursor, whatever name is passed.
        return "UlCursor";
    }

    /**
     * Java code needs no prologue.
     */
    public void genCodeStart( Unit u )
    {
    }

    public void genBoolVal( Unit u, boolean value )
    {
        u.outStr( value ? "true" : "false" );
    }

    public void genCannotBeNull( Unit u )
    {
        u.outStr( "c.signalError( UlDefn.SQLE_COLUMN_CANNOT_BE_NULL )" );
        u.outEndStmt();
    }

    /**
     * Writes the cast call up to its last argument; Expr.genOperation ends it.
     */
    public void genCastResult( Expr result, Query q, Expr arg )
    {
        // The cast is looked up with the result domain first and the argument's domain as both the
        // second and third operand. The result and the argument are then written as the call's
        // first two parameters, separated by a comma.
        genOperatorCode( q.getCode(), "cast",
                         result.getDomain(), arg.getDomain(), arg.getDomain() );
        result.genOperationResult( q );
        q.getCode().outParamComma();
        arg.genReference( q );
    }

    public void setMaxDomainCount( int n )
    {
        // A running maximum starting at 0, so smaller or repeated counts leave it unchanged.
        if( n > _max_domain_count )
            _max_domain_count = n;
    }
}
