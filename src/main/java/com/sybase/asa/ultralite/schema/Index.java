/*
 * Describes an index, parsed from positional arguments into a chain of IndexColumn entries in key
 * order; Table.parseInit links indexes to their table. IndexColumn serves indexes and foreign keys
 * alike. Its static helpers walk a chain from the given entry to its end, either testing entries
 * or emitting one column copy per entry through Code.gen into the given output unit.
 */
package com.sybase.asa.ultralite.schema;

import com.sybase.asa.ultralite.Code;
import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.Parser;

/**
 * An index of a table. Its id, its position in the table's index chain, is set by Table.parseInit.
 */
public class Index extends KeyInfo {

    public boolean isPrimaryKey() {
        return _primary_key;
    }

    public IndexColumn getIndexColumns() {
        return _index_column_list;
    }

    /**
     * Every index of a used table is written.
     */
    public boolean shouldBeOutput() {
        // Unlike ForeignKey, whose answer depends on its primary table being used.
        return true;
    }

    /**
     * args: String name, Integer flags, Boolean primary key, Index.IndexColumn[] in key order.
     */
    public void parseInit(Object[] args) {
        String name = (String)args[0];
        int flags = ((Integer)args[1]).intValue();
        boolean primary_key = ((Boolean)args[2]).booleanValue();
        IndexColumn[] columns = (IndexColumn[])args[3];
        _name = name;
        _flags = flags;
        _primary_key = primary_key;
        _index_column_list = null;
        // Walking backward and prepending leaves the chain in array order, with the first column
        // at the head.
        for (int i = columns.length - 1; i >= 0; i--) {
            columns[i]._next = _index_column_list;
            _index_column_list = columns[i];
        }
    }



    /**
     * One entry of a key's column list. A foreign key's entry holds its foreign column and the
     * primary column it refers to.
     */
    public static class IndexColumn extends Parser.ParsedObject {

        public Column getColumn() {
            return _column;
        }

        public boolean isAscending() {
            return _ascending;
        }

        public boolean isEarlyExit() {
            return _early_exit;
        }

        public static boolean anyEarlyExits(IndexColumn list) {
            // Stops at the first early-exit entry; a null list gives false.
            for (; list != null; list = list._next) {
                if (list.isEarlyExit()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when some entry's own column, the source of a foreign-to-primary copy, is nullable.
         */
        public static boolean anyForeignPrimaryColumnsNullable(IndexColumn list) {
            for (; list != null; list = list._next) {
                // A null list gives false; the entries' _primary columns are not checked.
                if (list.getColumn().isNullable()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Copies each entry's column into its primary column; returns the number of copies.
         */
        public static int genCopyForeignToPrimary(OutputSupport.Unit u, IndexColumn list, String signal) {
            int count = 0;
            for (; list != null; list = list._next) {
                // Target first, source second: the primary column receives the foreign column's
                // value, and the signal is passed through unchanged.
                Code.gen.genColumnCopyInto(u, list._primary, list.getColumn(), signal);
                ++count;
            }
            // Example: a three-entry chain emits three copies and returns 3; a null list returns
            // 0.
            return count;
        }

        /**
         * Copies each entry's primary column into its column.
         */
        public static void genCopyPrimaryToForeign(OutputSupport.Unit u, IndexColumn list) {
            for (; list != null; list = list._next) {
                // The same argument order with the roles swapped: the foreign column receives the
                // primary's value, and no signal is passed.
                Code.gen.genColumnCopyInto(u, list.getColumn(), list._primary, null);
            }
        }

        /**
         * args: Column, Boolean ascending, Boolean early exit, Column primary (the referenced
         * column of a foreign-key entry, null in an index).
         */
        public void parseInit(Object[] args) {
            Column column = (Column)args[0];
            boolean ascending = ((Boolean)args[1]).booleanValue();
            boolean early_exit = ((Boolean)args[2]).booleanValue();
            Column primary = (Column)args[3];
            _column = column;
            _ascending = ascending;
            _early_exit = early_exit;
            _primary = primary;
        }


        private Column _column;
        private boolean _ascending;
        private boolean _early_exit;
        /**
         * Package-visible so Table.findIndexColumn can compare it with index columns; null in an
         * index entry.
         */
        Column _primary;

        public IndexColumn _next;
    }


    private boolean _primary_key;

    public Index _next;
    public IndexColumn _index_column_list;
}
