package com.sybase.asa.ultralite.GenJava;

/**
 * Returns the runtime support class and method that runtime uses to
 * implement an operator.
 *
 */
public class RtName extends RtJava {

    /**
     * Shared by all lookups and overwritten on each one; only getMethod and the fallback results
     * read it.
     */
    private static String _last_operation;
    /**
     * Row counts; rows at or beyond _p1_count have no operand-type limit, and rows at or beyond
     * _p2_count have no limit on the third type.
     */
    private static int    _tgt_count 
        = operation_index.length;
    private static int _p1_count 
        = domain_p1.length;
    private static int _p2_count 
        = domain_p2.length;

    /**
     * Runtime value class name indexed by domain type number; the slots holding null have no value
     * class, and getUlValue returns null for them.
     */
    private static String[] _ul_value = {
	        null,
	        "UlInteger",
	        "UlInteger",
	        "UlNumeric",
	        "UlReal",
	        "UlDouble",
	        "UlDate",
	        "UlChar",
	        "UlChar",
	        "UlChar",
	        "UlChar",
	        "UlBinary",
	        "UlBinary",
	        "UlTimestamp",
	        "UlTime",
	        null,
	        null,
	        null,
	        null,
	        "UlInteger",
	        "UlInteger",
	        "UlInteger",
	        "UlInteger",
	        "UlInteger",
	        "UlInteger",
	        null,
	        null,
	        "UlNumeric",
	        "UlBinary",
	        "UlInteger"        };


    public static String getClass(int index) {
        return index >= _tgt_count ? "ToDo" 
                                   : class_name[class_index[index]];
    }

    /**
     * For a failed lookup this returns the operation name recorded by the most recent lookup call.
     */
    public static String getMethod(int index) {
        return index >= _tgt_count ? _last_operation
                                   : method_name[method_index[index]];
    }

    public static int getOperationIndex(
                String        operation
                ,       int   t1
                ,       int   t2
                ,       int   t3
        ) {


        // Lookup target name.
        //
        int index;
        // Each type number selects one bit of an int mask; Java takes shift counts mod 32, so only
        // type numbers 0 to 31 get distinct bits.
        int d = 1 << t1;
        _last_operation = operation;
        for ( index = 0; index < _tgt_count; index++ ) {
            if ( (d & domain_mask[index]) == 0 )
                continue;

            if ( ! operation.equalsIgnoreCase(
                   operation_name[operation_index[index]])
                 )
                continue;

            // For example, with _p1_count 10 and _p2_count 3, row 5 checks t2 against domain_p1
            // but never checks t3, and row 12 checks neither.
            if ( index < _p1_count ) {
                if ( (1 << t2 & domain_p1[index]) == 0 )
                    continue;

                if ( index < _p2_count )
                    if ( (1 << t3 & domain_p2[index]) == 0 )
                        continue;
            }

            break;
        }

        // When no row matches, the loop runs to the end, and _tgt_count is returned.
        return  index;
    }

    public static String getOperation(
                String        operation
                ,       int   t1
                ,       int   t2
                ,       int   t3
        ) {


        // Lookup target name.
        //
        int index;
        int d = 1 << t1;
        _last_operation = operation;
        for ( index = 0; index < _tgt_count; index++ ) {
            if ( (d & domain_mask[index]) == 0 )
                continue;

            if ( ! operation.equalsIgnoreCase(
                   operation_name[operation_index[index]])
                 )
                continue;

            if ( index < _p1_count ) {
                if ( (1 << t2 & domain_p1[index]) == 0 )
                    continue;

                if ( index < _p2_count )
                    if ( (1 << t3 & domain_p2[index]) == 0 )
                        continue;
            }

            break;
        }

        return  (index >= _tgt_count ? "ToDo" 
                                     : class_name[class_index[index]]) 
                + '.'
                + (index >= _tgt_count ? _last_operation
                                       : method_name[method_index[index]]);
    }

    /**
     * This two-type variant tests t2 against both domain_p1 and domain_p2.
     */
    public static String getOperation(
                String        operation
                ,       int   t1
                ,       int   t2
        ) {


        // Lookup target name.
        //
        int index;
        int d = 1 << t1;
        _last_operation = operation;
        for ( index = 0; index < _tgt_count; index++ ) {
            if ( (d & domain_mask[index]) == 0 )
                continue;

            if ( ! operation.equalsIgnoreCase(
                   operation_name[operation_index[index]])
                 )
                continue;

            if ( index < _p1_count ) {
                if ( (1 << t2 & domain_p1[index]) == 0 )
                    continue;

                if ( index < _p2_count )
                    if ( (1 << t2 & domain_p2[index]) == 0 )
                        continue;
            }

            break;
        }

        return  (index >= _tgt_count ? "ToDo" 
                                     : class_name[class_index[index]]) 
                + '.'
                + (index >= _tgt_count ? _last_operation
                                       : method_name[method_index[index]]);
    }

    /**
     * This one-type variant tests t1 against the domain mask and both operand tables.
     */
    public static String getOperation(
                String        operation
                ,       int   t1
        ) {


        // Lookup target name.
        //
        int index;
        int d = 1 << t1;
        _last_operation = operation;
        for ( index = 0; index < _tgt_count; index++ ) {
            if ( (d & domain_mask[index]) == 0 )
                continue;

            if ( ! operation.equalsIgnoreCase(
                   operation_name[operation_index[index]])
                 )
                continue;

            if ( index < _p1_count ) {
                if ( (1 << t1 & domain_p1[index]) == 0 )
                    continue;

                if ( index < _p2_count )
                    if ( (1 << t1 & domain_p2[index]) == 0 )
                        continue;
            }

            break;
        }

        return  (index >= _tgt_count ? "ToDo" 
                                     : class_name[class_index[index]]) 
                + '.'
                + (index >= _tgt_count ? _last_operation
                                       : method_name[method_index[index]]);
    }

    /**
     * No range check is made, so t must be a valid index into _ul_value.
     */
    public static String getUlValue (int t) {
	return _ul_value [t];
    }
}
