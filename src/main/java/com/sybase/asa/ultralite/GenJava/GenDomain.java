/*
 * Gives each distinct domain use (domain id, length and scale) a single named UlDomain constant,
 * and later writes out the declarations for those constants. addUse keeps one linked chain of
 * distinct uses per domain id in the static table and writes the constant's name into the caller's
 * code. genUse walks every chain, emits a static final UlDomain declaration for each entry through
 * UlDomain.alloc, and empties the table as it goes. Uses must be added before genUse runs, and
 * after genUse the next unit starts with an empty table.
 */
package com.sybase.asa.ultralite.GenJava;

import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.automata.DomainUse;

public class GenDomain {

    /**
     * One slot per entry of Gen.domainNames, indexed by domain id; each slot heads a chain linked
     * through getNext, or is null when that domain has no uses yet.
     */
    public static DomainUse[] table = new DomainUse[Gen.domainNames.length];

    public GenDomain() {
    }

    // Return a reference to the unique UlDomain entry group
    // that is to be used for this kind of DomainUse.
    public static void addUse(OutputSupport.Unit code, DomainUse use) {
	DomainUse head = table[use.getDomainId()];
	boolean found = false;
	// Match on length and scale only, since every entry in this chain already has the same domain
	// id; the first match replaces use, so the name written below matches the one declared by
	// genUse.
	for (DomainUse u = head; u != null; u = u.getNext()) {
	    if (u.getLength() == use.getLength() &&
		u.getScale() == use.getScale()) {
		use = u;
		found = true;
		break;
	    }
	}
	// A new combination is pushed on the chain head; two uses with the same domain, length 10 and
	// scale 2 leave only one entry and one declaration.
	if (!found) {
	    use.setNext(head);
	    table[use.getDomainId()] = use;
	}
	code.outStr("DOMAIN_");
	code.outStr(Gen.domainNames[use.getDomainId()]);
	code.outChar('_');
	code.outInt(use.getLength());
	// A zero scale adds no suffix, so length 10 and scale 0 gives DOMAIN_<name>_10, while scale 2
	// gives DOMAIN_<name>_10_2.
	if (use.getScale() != 0) {
	    code.outChar('_');
	    code.outInt(use.getScale());
	}
    }

    public static void genUse(OutputSupport.Unit code) {
	DomainUse entry, entry2;
        for (int index = 0; index < table.length; index++) {
            // The slot is cleared before its chain is walked, so the table is empty once every
            // index has been visited.
            entry = table[index]; table[index] = null;
            for (; entry != null; ) {
                code.outStr("static final UlDomain ");
	        code.outStr("DOMAIN_");
	        code.outStr(Gen.domainNames[entry.getDomainId()]);
	        code.outChar('_');
	        code.outInt(entry.getLength());
	        if (entry.getScale() != 0) {
	            code.outChar('_');
	            code.outInt(entry.getScale());
                }
	        code.outChar(' ');
	        code.outChar('=');
	        code.outStr("UlDomain.alloc");
	        code.outParamBeg();
	        code.outStr("DomainDefs.");
	        code.outStr("DOMAIN_");
	        code.outStr(Gen.domainNames[entry.getDomainId()]);
	        code.outChar(',');
	        code.outInt(entry.getLength());
	        // The scale argument to alloc is passed only for numeric entries, while the name
	        // suffix above depends on the scale being non-zero.
	        if (entry.isNumeric()) {
	            code.outParamComma();
	            code.outInt(entry.getScale());
	        }
	        code.outParamEnd();
	        code.outEndStmt();
	        // Advance before unlinking, so that each emitted entry has no next link afterwards and
	        // could be chained again.
	        entry2 = entry; entry = entry.getNext(); entry2.setNext(null);
            }
        }
    }
}
