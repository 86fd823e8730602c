/*
 * Holds one domain use read from the input: a domain id that indexes Gen.domainNames, its length
 * and scale, and a next link that lets uses of one id form a chain.
 */
package com.sybase.asa.ultralite.automata;

import com.sybase.asa.ultralite.Parser;

/**
 * A domain with its length and scale. GenDomain chains the uses of one domain id through next.
 */
public class DomainUse extends Parser.ParsedObject {

    public int getDomainId() {
        return _domain_id;
    }

    public int getLength() {
        return _length;
    }

    public int getScale() {
        return _scale;
    }

    /**
     * The numeric and decimal domains, whose value class is UlNumeric.
     */
    public boolean isNumeric() {
        // Ids 3 and 27 are NUMERIC and DECIMAL in Gen.domainNames.
        return _domain_id == 3 || _domain_id == 27;
    }

    /**
     * The long character and long binary domains.
     */
    public boolean isBLOB() {
        // Ids 9 and 12 are LONGVARCHAR and LONGBINARY, the same ids that RtJava gives
        // reference-count entries.
        return _domain_id == 9 || _domain_id == 12;
    }

    public DomainUse getNext() {
        return _next;
    }

    public void setNext(DomainUse next) {
        _next = next;
    }

    /**
     * args: Integer domain id (0..30), Integer length, Integer scale.
     */
    public void parseInit(Object[] args) {
        _domain_id = ((Integer)args[0]).intValue();
        _length = ((Integer)args[1]).intValue();
        _scale = ((Integer)args[2]).intValue();
    }


    private int _domain_id;
    private int _length;
    private int _scale;
    private DomainUse _next;
}
