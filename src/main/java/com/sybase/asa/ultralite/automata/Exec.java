/*
 * Names the runtime call a statement executes and whether that call takes a table id parameter.
 */
package com.sybase.asa.ultralite.automata;

/**
 * A statement run by one runtime call instead of a cursor.
 */
public interface Exec {

    String getExecuteName();

    boolean needsTableIdParm();

    String getTableIdParm();
}
