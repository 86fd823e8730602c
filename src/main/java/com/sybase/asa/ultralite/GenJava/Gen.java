/*
 * Supplies the shared parts of the Java generator. A table maps domain ids to names, an operator
 * is turned into a runtime call chosen by the domain ids of its operands, and domain references
 * are passed on to GenDomain. Subclasses decide how a row is reached from a cursor.
 */
package com.sybase.asa.ultralite.GenJava;

import com.sybase.asa.ultralite.OutputSupport.Unit;
import com.sybase.asa.ultralite.automata.DomainUse;
import com.sybase.asa.ultralite.automata.TableUse;

/**
 * Base of the Java generator: domain names, runtime operation calls and domain references.
 */
public abstract class Gen
{
    /**
     * One name for each domain id 0..30, as used in DOMAIN_<name> and DomainDefs.DOMAIN_<name>.
     */
    public static final String[] domainNames =
    {
        "UNKNOWN",
        "SMALLINT",
        "INT",
        "NUMERIC",
        "REAL",
        "DOUBLE",
        "DATE",
        "CHAR",
        "VARCHAR",
        "LONGVARCHAR",
        "NVARCHAR",
        "BINARY",
        "LONGBINARY",
        "TIMESTAMP",
        "TIME",
        "UNUSED15",
        "UNUSED16",
        "UNUSED17",
        "UNUSED18",
        "TINYINT",
        "BIGINT",
        "USMALLINT",
        "UINT",
        "UBIGINT",
        "BIT",
        "UNUSED25",
        "UNUSED26",
        "DECIMAL",
        "VARBINARY",
        "UTINYINT",
        "UNUSED30"
    };

    /**
     * Writes the runtime Class.method that implements op for the three operand domains.
     */
    public void genOperatorCode(
            Unit u, String op, DomainUse d1, DomainUse d2, DomainUse d3 )
    {
        // Only the three domain ids take part in the lookup, so length and scale never change
        // which runtime call is chosen. Whatever string RtName returns is written as it stands.
        u.outStr( RtName.getOperation( op,
                                       d1.getDomainId(),
                                       d2.getDomainId(),
                                       d3.getDomainId() ) );
    }

    /**
     * Writes the domain constant; GenDomain.genUse declares it later.
     */
    public void outDomainRef( Unit u, DomainUse d )
    {
        // Nothing is written into the unit here. The unit and the use are only handed to
        // GenDomain.addUse.
        GenDomain.addUse( u, d );
    }

    public abstract String accessRowFromCursor( TableUse use );
}
