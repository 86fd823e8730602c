/*
 * Generates Java source text for each table's storage support: index and foreign-key classes with
 * their compare methods, foreign/primary row copy functions, index id constants, the table
 * constructor with its per-column bit arrays, and the row domain array. genTableDef drives the
 * table part, emitting one class per output index or foreign key and calling genIndex or
 * genForeignKey inside it; those use genColumnCompares, which emits one genColumnCmp call per used
 * key column. defRow is a separate pass for the row layout: it assigns each column's _usage_order,
 * which the ROW_ORDER table reads. All output goes through an OutputSupport.Unit, so the order of
 * calls is the order of the generated text.
 */
package com.sybase.asa.ultralite.GenJava;

import com.sybase.asa.ultralite.Code;
import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.automata.DomainUse;
import com.sybase.asa.ultralite.automata.TableUse;
import com.sybase.asa.ultralite.schema.Column;
import com.sybase.asa.ultralite.schema.ForeignKey;
import com.sybase.asa.ultralite.schema.Index;
import com.sybase.asa.ultralite.schema.KeyInfo;
import com.sybase.asa.ultralite.schema.Table;

/**
 * Table-level code generator built on Gen; the abstract base lets language-specific subclasses
 * reuse these emitters.
 */
public abstract class GenTable extends Gen {
    
    /**
     * Emits the body of a compare method for a key, one comparison per leading used column, and
     * stops at the first unused column. For keys A, B, C with no early exits it writes the A
     * comparison, then "if( v != 0 ) return v;" and the B comparison, then the same guard and the
     * C comparison, leaving the final return to the caller.
     */
    public boolean genColumnCompares( OutputSupport.Unit output, KeyInfo key ) {
	
	boolean                is_early_exit;
	Index.IndexColumn      last_k        = null;
	Column                 we_use_max    = null;
	Column                 k;
	Index.IndexColumn      key_list;
	
	// is_early_exit is computed once over the whole list, so the how_many countdown is emitted for
	// every column after the first if any column in the key has an early exit.
	key_list      = key.getIndexColumns();
	is_early_exit = Index.IndexColumn.anyEarlyExits( key_list );
	for( ; key_list != null; key_list=key_list._next ) {
	    k = key_list.getColumn();
	    if( ! k.isUsed() )    break;	/* we can only use 'used' columns... */
	    
	    // Guards go between comparisons only, never before the first, so a key with one used
	    // column yields a single assignment to v.
	    if( last_k != null ) {
		output.outLine( "if( v != 0 ) return v;" );
		if( is_early_exit ) {
		  output.outLine( "--how_many;" );
		    // The exit test follows the previous column, not the current one: after an early-exit
		    // column, the emitted code returns once how_many has counted down to zero.
		    if( last_k.isEarlyExit() ) {
			output.outLine( "if( how_many <= 0 ) return v;" );
		    }
		}
	    }
	    
	    genColumnCmp( k, output, key_list.isAscending(), k );
	    last_k          = key_list;
	    // we_use_max starts as null and carries the value returned by getMaxStorageIndex from
	    // column to column; whatever is left after the loop is the column marked with this key's
	    // storage index.
	    we_use_max      = k.getMaxStorageIndex( we_use_max );
	}
	// True means at least one usable column produced a storage index; genIndex relies on false to
	// fill in an empty compare body, and genForeignKey likewise.
	if( we_use_max != null ) {
	    we_use_max.setStorageIndex( key );
	    return true;
	} else {
	    return false;
	}
    }
    
    /* Outputs the index's compare() method. */
    public void genIndex( Index index, OutputSupport.Unit output, String row ) {
	
	// Indexes that should not be output get no compare method; genTableDef skips the same indexes,
	// so their classes and ids also stay absent.
	if( !index.shouldBeOutput() ) {
	    return;
	}

	
    	    output.outStr(                             "protected " );
    	    output.outStr(                             "byte" );
	    output.outChar(                            ' ' );
    	    output.outStr(                             "compare" );
	    output.outParamBeg();
    	    output.outStr( "com.sybase.asa.ultralite.support.Collation coll, com.sybase.asa.ultralite.support.ExpandedRow r1, com.sybase.asa.ultralite.support.ExpandedRow r2, int how_many" );
        
	    output.outParamEnd();
	output.pushBrace();
	    output.outVarDecl(                          "byte", "v" );
	    // The name is recorded on the index before the body is generated, so the index refers to
	    // this method by name.
	    index.setCmpFn(                             "compare" );
	    if( !genColumnCompares(output,index) ) {
		// With no usable column the emitted method still compiles, because v is set explicitly and
		// the row parameters are left unused.
		output.outLine(                        "/* r1 & r2 unused */" );
		output.outLine(                        "v = 0;" );
	    }
	    output.outLine(                             "return v;" );
	output.popBrace();
	
    }
    
    /**
     * Emits a copy of one column value from row src to row dst. For a nullable source it emits an
     * if on the source null flag: the then-branch runs signal_if_null and marks dst null; the
     * else-branch clears the dst null flag and assigns the value. A non-nullable source gets only
     * the copy, with no test.
     */
    public void genColumnCopyInto( OutputSupport.Unit output, Column dst_k, Column src_k, String signal_if_null ) {
	if( src_k.isNullable() ) {
	    output.outIfBeg();
	    output.outStr("src");
	    output.outStr( "._column._null[" );
		output.outStr(    src_k.getTable().getName() );
		output.outChar(   '.' );
		output.outStr(   src_k.getName() );
	    output.outChar(  ']' );
	    output.outIfEnd();

	    // signal_if_null is raw statement text, such as a counter increment, that lets the
	    // enclosing function tally how many source columns were null.
	    if( signal_if_null != null )    output.outLine( signal_if_null );

	    if( dst_k.isNullable() ) {
		output.outStr("dst");
		    output.outStr( "._column._null[" );
			output.outStr( dst_k.getTable().getName() );
			output.outChar( '.' );
			output.outStr( dst_k.getName() );
		    output.outChar( ']' );
		output.outLine( " = true;" );
	    }
	    output.outElse();
	}

	// The dst null flag is written only when dst is nullable; a non-nullable dst has no null slot
	// to write.
	if( dst_k.isNullable() ) {
	    output.outStr("dst");
	    output.outStr("._column._null[");
		output.outStr(dst_k.getTable().getName());
		output.outChar('.');
		output.outStr(dst_k.getName());
	    output.outChar(']');
	    output.outLine(" = false;");
	}
	output.outStr("dst");
	output.outStr("._column._value[");
	    output.outStr(dst_k.getTable().getName());
	    output.outChar('.');
	    output.outStr(dst_k.getName());
	output.outChar(']');
	// The value is copied through assign with the destination column's domain as second argument,
	// so the target domain governs the conversion.
	output.outStr(".assign");
	output.outParamBeg();
	output.outStr("src");
	output.outStr("._column._value[");
	    output.outStr(src_k.getTable().getName());
	    output.outChar('.');
	    output.outStr(src_k.getName());
	output.outChar(']');
	output.outParamComma();
	output.outStr("dst");
	output.outStr("._table._domains[");
	    output.outStr(dst_k.getTable().getName());
	    output.outChar('.');
	    output.outStr(dst_k.getName());
	output.outChar(']');
	output.outParamEnd();
	output.outEndStmt();
	// Closes the if/else opened above only when one was opened, keeping braces balanced.
	if( src_k.isNullable() ) {
	    output.outEndIf();
	}
    }
    
	
    /**
     * Emits, inside a foreign-key class, the compare method, the two row copy functions, and
     * initialize(db). That method links this key to the primary table's matching index.
     */
    public void genForeignKey( ForeignKey fkey, OutputSupport.Unit output, String row ) {

	if( !fkey.shouldBeOutput() ) {
	    return;
	}

	Index              index;
	Table 		   primary	= fkey._primary_table;
	String             initialize = "initialize";
	
	    output.outStr(                             "protected ");
	    output.outStr(                             "byte" );
	    output.outChar(                            ' ' );
	    output.outStr(                             "compare" );
	    output.outParamBeg();
	    output.outStr( "com.sybase.asa.ultralite.support.Collation coll, com.sybase.asa.ultralite.support.ExpandedRow r1, com.sybase.asa.ultralite.support.ExpandedRow r2, int how_many" );
	    output.outParamEnd();
	output.pushBrace();
	    output.outVarDecl(                          "byte", "v" );
	    fkey.setCmpFn(                              "compare" );
	    // The comparison goes through the shared Code.gen generator rather than this instance,
	    // unlike genIndex, so whichever generator is installed there supplies genColumnCompares.
	    if( !Code.gen.genColumnCompares(            output, fkey ) )    output.outLine( "v = 0;" );
	    output.outLine(                             "return v;" );
	output.popBrace();
	
	/* create the functions that copy between foreign and primary rows: */
	genForeignKeyCopyFns( fkey, output, row );
	
	output.outStr(                              "public ");
	   output.outStr(                          "void" );
	    output.outChar(                         ' ' );
           output.outStr(                          initialize );
            output.outParamBeg();
		output.outStr(                      "com.sybase.asa.ultralite.support.UlDatabase db" );
	    output.outParamEnd();
	    output.pushBrace();
		
		// The emitted call is initialize(db, db._table[<class>.<primary>_Idx]._index[<id>]),
		// selecting the primary table's index by position.
		output.outStr(                      initialize );
		output.outParamBeg();
		output.outStr(                      "db" );
		output.outParamComma();
		output.outStr(                      "db" );
		    output.outStr(                          "._table[" );
			output.outStr(                      Code.className );
			output.outChar(                     '.' );
			    output.outStr(                  primary.getOriginalName() );
			    output.outStr(                  "_Idx" );
		    output.outChar(                     ']' );
		
		// The index whose columns match this key's column list gives the position; its getId()
		// must match the position that genTableDef gives the same index in the primary table's
		// _index array.
		index = primary.findIndexColumn( fkey._fkey_column_list );
		output.outStr(                      "._index[" );
		output.outInt(                      index.getId() );
		output.outChar(                     ']' );
		output.outParamEnd();
		output.outEndStmt();
	    output.popBrace();
    }

    /**
     * Writes the name of a key's index-id constant, matching the "<name>_Idx" constants declared
     * in genTableDef.
     */
    public static void genIndexIdx( OutputSupport.Unit output, KeyInfo key ) {
	
	output.outStr(     key.getName() );
	output.outStr(     "_Idx" );

    } 
    
    /**
     * Emits the classes, constants and constructor for one table. The order of its loops matters:
     * ids, the _index array and the classes are all produced by walking the index list and then
     * the foreign-key list with the same shouldBeOutput filter.
     */
    public void genTableDef( Table table, OutputSupport.Unit output, final OutputSupport.Unit tt ) {
	
	String          cls;
	Column          col;
	ForeignKey      key;
	Index           index;
	int             id;
	int             flags;
	int             mask;
	int             bits;
	int             blob_count;
	int             max_how_many = 0;
	int             how_many;
	Column          column_list;
	String          row          = table.getRowType();

	// Without inner classes, the index classes are written to a nested unit, which is later
	// registered with the session and detached so they do not appear inside the table class text.
	if( ! Code.innerClasses ) {
	    output	= output.openNestedUnit();
	}
	    
	/* now do indexes: */
	for( index=table._index_list; index != null; index=index._next ) {
	    if( !index.shouldBeOutput() ) {
		continue;
	    }
	    cls = index.getName();
	    
	    /* first, a generated index class definition */

		if( Code.innerClasses ) {
		    output.outStr( "static " );
		}
		output.outStr(                              "class " );
		output.outStr(                              cls );
		output.outStr(                              " extends " );
		output.outStr(                              "com.sybase.asa.ultralite.support.UlIndex" );
		output.outChar(                             ' ' );
		output.pushBrace();
		    output.outStr(                          index.getName() );
		    output.outLine(                         "( com.sybase.asa.ultralite.support.Table table )" );
		    output.pushBrace();
			output.outStr(              "super" );
			output.outParamBeg();
			output.outStr(              "table" );
			output.outParamComma();
			    flags = index.getIndexFlags();
			    output.outStr(  "UlDefn." );
			    output.outStr(  "ULI_NO_FLAG" );
			    // Each index flag bit adds one UlDefn constant OR'ed onto ULI_NO_FLAG; for flags
			    // 0x05 the argument becomes ULI_NO_FLAG|ULI_UNIQUE_INDEX|ULI_FOREIGN.
			    if( (flags & 0x01) != 0 ) {
				output.outChar('|');
				output.outStr(  "UlDefn." );
				output.outStr(  "ULI_UNIQUE_INDEX" );
			    }
			    if( (flags & 0x02) != 0 ) {
				output.outChar('|');
			        output.outStr(  "UlDefn." );
				output.outStr(  "ULI_UNIQUE_KEY" );
			    }
			    if( (flags & 0x04) != 0 ) {
				output.outChar('|');
			        output.outStr(  "UlDefn." );
			        output.outStr(  "ULI_FOREIGN" );
			    }
			    if( (flags & 0x10) != 0 ) {
				output.outChar('|');
			        output.outStr(  "UlDefn." );
			        output.outStr(  "ULI_CHECK_ON_COMMIT" );
			    }
			    if( (flags & 0x20) != 0 ) {
				output.outChar('|');
			        output.outStr(  "UlDefn." );
			        output.outStr(  "ULI_NULLABLE" );
			    }
			output.outParamComma();
			output.outStr( "HOW_MANY" );
			output.outParamEnd();
			output.outLine(  ';' );
		    output.popBrace();
		    
		    genIndex(  index, output, row );
		    
		    // HOW_MANY is emitted after genIndex, but that is fine in generated Java, since a
		    // static field may be referenced from a constructor defined above it.
		    how_many = index.getHowMany();
		    output.outStr(                          "static final short HOW_MANY = " );
		    output.outInt(                          how_many );
		    output.outEndStmt();
		output.popBrace();
		
		// max_how_many tracks the largest HOW_MANY across index and foreign-key classes and
		// becomes _max_how_many in the constructor; it stays 0 when nothing is output.
		max_how_many	= (max_how_many > how_many) ? max_how_many : how_many;
	}
	// Foreign keys repeat the index class pattern but extend UlIndexForeign and emit their body
	// through genForeignKey.
	for( key=table._fkey_list; key != null; key=key._next ) {
	    if( !key.shouldBeOutput() ) {
		continue;
	    }
	    cls	= key.getName();
	    
	    /* first, a generated index class definition */

		if( Code.innerClasses ) {
		    output.outStr( "static " );
		}
		output.outStr(                              "class " );
		output.outStr(                              cls );
		output.outStr(                              " extends " );
		output.outStr(                              "com.sybase.asa.ultralite.support.UlIndexForeign" );
		output.outChar(                             ' ' );
		output.pushBrace();
		    output.outStr(                          key.getName() );
		    output.outLine(                         "( com.sybase.asa.ultralite.support.Table table )" );
		    output.pushBrace();
			output.outStr(              "super" );
			output.outParamBeg();
			output.outStr(              "table" );
			output.outParamComma();
			    flags = key.getIndexFlags();
			    output.outStr(  "UlDefn." );
			    output.outStr(  "ULI_NO_FLAG" );
			    if( (flags & 0x01) != 0 ) {
				output.outChar('|');
				output.outStr(  "UlDefn." );
				output.outStr(  "ULI_UNIQUE_INDEX" );
			    }
			    if( (flags & 0x02) != 0 ) {
				output.outChar('|');
			        output.outStr(  "UlDefn." );
				output.outStr(  "ULI_UNIQUE_KEY" );
			    }
			    if( (flags & 0x04) != 0 ) {
				output.outChar('|');
			        output.outStr(  "UlDefn." );
			        output.outStr(  "ULI_FOREIGN" );
			    }
			    if( (flags & 0x10) != 0 ) {
				output.outChar('|');
			        output.outStr(  "UlDefn." );
			        output.outStr(  "ULI_CHECK_ON_COMMIT" );
			    }
			    if( (flags & 0x20) != 0 ) {
				output.outChar('|');
			        output.outStr(  "UlDefn." );
			        output.outStr(  "ULI_NULLABLE" );
			    }
			output.outParamComma();
			output.outStr( "HOW_MANY" );
			output.outParamEnd();
			output.outLine(  ';' );
		    output.popBrace();
		    
		    genForeignKey(        key, output, row );
		    
		    how_many	= key.getHowMany();
		    output.outStr(                          "static final short HOW_MANY = " );
		    output.outInt(                          how_many );
		    output.outEndStmt();
		output.popBrace();
		
		max_how_many	= (max_how_many > how_many) ? max_how_many : how_many;
	}
	if( ! Code.innerClasses ) {
	    table.getSchema().getSession().addQuery( output );
	    output 	= output.detachFromParent();
	}

	output.outLine(  "public static final int" );
	output.outNL();
	output.pushDepth();
		// ids continue across both loops, so with two output indexes and one foreign key the
		// constants are first_Idx = 0, second_Idx = 1 and fkey_Idx = 2. The constructor's _index
		// array below lists them in that same order, which keeps each constant equal to its array
		// position.
		id	= 0;
		for( index=table._index_list; index != null; index=index._next ) {
		    if( !index.shouldBeOutput() ) {
			continue;
		    }
		    // A comma is written before every entry but the first, giving one comma-separated
		    // declaration ended by the semicolon after the loops.
		    if( id > 0 ) {
			output.outChar( ',' );
			output.outNL();
		    }
		    output.outStr(  index.getName() );
		    output.outStr(  "_Idx" );
		    output.outChar(  ' ' );
		    output.outChar(  '=' );
		    output.outChar(  ' ' );
		    output.outInt(   id );
		    ++id;
		}
		for( key=table._fkey_list; key != null; key=key._next ) {
		    if( !key.shouldBeOutput() ) {
			continue;
		    }
		    if( id > 0 ) {
			output.outChar( ',' );
			output.outNL();
		    }
		    output.outStr(  key.getName() );
		    output.outStr(  "_Idx" );
		    output.outChar(  ' ' );
		    output.outChar(  '=' );
		    output.outChar(  ' ' );
		    output.outInt(   id );
		    ++id;
		}
		output.outChar(  ';' );
	    output.outNL();
	    output.outChar(  ' ' );
	    output.outNL();
	output.popDepth();
	output.outStr(                                  "public " );
	output.outStr(                                   table.getName() );
	output.outParamBeg();
	output.outStr(                                      "com.sybase.asa.ultralite.support.UlDatabase db" );
	output.outParamEnd();
	output.pushBrace();
	    /* generate calls to super(db,name,ResultType): */
	    output.outStr(                          "super" );
	    output.outParamBeg();
	    output.outStr(                              "db" );
	    output.outParamComma();
	    output.outChar(                             '"' );
	    output.outStr(                              table.getOriginalName() );
	    output.outChar(                             '"' );
	    output.outParamComma();
	    output.outStr(                              table.getRowType() );
	    output.outParamEnd();
	    output.outEndStmt();
	    /* allocate the index objects: */
	    output.outLine(         "_index = new com.sybase.asa.ultralite.support.UlIndex[]" );
	    output.pushBrace();
		for( index=table._index_list; index != null; index=index._next ) {
		    if( !index.shouldBeOutput() ) {
			continue;
		    }
		    output.outStr(      " new " );
		    output.outStr(      index.getName() );
		    output.outLine(     "(this)," );
		}
		for( key=table._fkey_list; key != null; key=key._next ) {
		    if( !key.shouldBeOutput() ) {
			continue;
		    }
		    output.outStr(      " new " );
		    output.outStr(      key.getName() );
		    output.outLine(     "(this)," );
		}
	    output.popBrace(';');
	    output.outStr( "_nullable" );
	    // The three bit arrays below walk the storage-ordered columns. Only columns with flag 0x01
	    // take a bit, eight to a byte, starting at the low bit.
	    column_list	= table.getStorageOrderedColumnList();
		blob_count	= column_list.countBLOBColumns();
		mask		= 1;
		bits		= 0;
	    output.outStr(      " = new byte" );
	    output.outChar(     '[' );
	    output.outChar(     ']' );
	    output.outChar(     '{' );
	    /* one bit per column that has flag 0x01 set, eight to a byte */
	    for( col=column_list; col != null; col=col._next ) {
		flags	= col.getFlag();
		if( (flags & 0x01) == 0 ) {
		    continue;
		}
		// A byte is flushed when the ninth qualifying column arrives: after eight shifts mask is
		// 0x100. With ten qualifying columns the first byte holds eight bits and the closing byte
		// holds two. The closing byte is always emitted, so the array has at least one element
		// even when no column qualifies.
		if( mask == 0x100 ) {
		    output.outStr(  "(byte)" );
		    output.outHex(   bits );
		    output.outChar(  ',' );
		    output.outNL();
		    bits	= 0;
		    mask	= 1;
		}
		if( (flags & 0x02) == 0x02 ) {
		    bits	|= mask;
		}
		mask	<<= 1;
	    }
	    output.outStr(          "(byte)" );
	    output.outHex(           bits );
	    output.outChar(         '}' );
	    output.outEndStmt();

	    output.outStr( "_indexed" );
		mask	= 1;
		bits	= 0;
	    output.outStr(      " = new byte" );
	    output.outChar(     '[' );
	    output.outChar(     ']' );
	    output.outChar(     '{' );
	    for( col=column_list; col != null; col=col._next ) {
		flags	= col.getFlag();
		if( (flags & 0x01) == 0 ) {
		    continue;
		}
		if( mask == 0x100 ) {
		    output.outStr(  "(byte)" );
		    output.outHex(   bits );
		    output.outChar(  ',' );
		    output.outNL();
		    bits	= 0;
		    mask	= 1;
		}
		// The _indexed bit is set only when flag 0x10 is set and 0x04 is clear; flags 0x10 gives a
		// bit, 0x14 does not.
		if( (flags & 0x14) == 0x10 ) {
		    bits	|= mask;
		}
		mask	<<= 1;
	    }
	    output.outStr(          "(byte)" );
	    output.outHex(           bits );
	    output.outChar(         '}' );
	    output.outEndStmt();

	    output.outStr( "_prime_key" );
		mask	= 1;
		bits	= 0;
	    output.outStr(      " = new byte" );
	    output.outChar(     '[' );
	    output.outChar(     ']' );
	    output.outChar(     '{' );
	    for( col=column_list; col != null; col=col._next ) {
		flags	= col.getFlag();
		if( (flags & 0x01) == 0 ) {
		    continue;
		}
		if( mask == 0x100 ) {
		    output.outStr(  "(byte)" );
		    output.outHex(   bits );
		    output.outChar(  ',' );
		    output.outNL();
		    bits	= 0;
		    mask	= 1;
		}
		// The _prime_key bit follows flag 0x04 alone.
		if( (flags & 0x04) == 0x04 ) {
		    bits	|= mask;
		}
		mask	<<= 1;
	    }
	    output.outStr(          "(byte)" );
	    output.outHex(           bits );
	    output.outChar(         '}' );
	    output.outEndStmt();

	    output.outStr( "_max_how_many = " );
	    output.outInt( max_how_many );
	    output.outEndStmt();

	    // ROW_ORDER is the array that defRow emits, so defRow's output must be visible where this
	    // constructor is generated.
	    output.outLine( "_row_order = ROW_ORDER;" );
	    output.outStr( "_blob_count = " );
	    output.outInt( blob_count );
	    output.outEndStmt();
	output.popBrace();
    }

    /* functions required for a language-specific code generator */
    public void genColumnValueRef( OutputSupport.Unit output, TableUse table_ref, Column k ) {
	// accessRowFromCursor gives the text of the row expression for this table use; the column is
	// indexed by the table's column-id constant.
	output.outStr( accessRowFromCursor( table_ref ) );
	output.outStr( "._column."  );
	    output.outStr( "_value" );
	    output.outChar('[');
		output.outStr( table_ref.getTable().getName() );
		output.outChar('.');
		output.outStr( k.getName() );
	    output.outChar(']');
    }
    
    public void genColumnNullRef( OutputSupport.Unit output, TableUse table_ref, Column k ) {
	// The parentheses let the null test be embedded in larger generated expressions.
	output.outStr( "(" );
	output.outStr( accessRowFromCursor( table_ref ) );
	output.outStr( "._column."  );
	    output.outStr( "_null" );
	    output.outChar('[');
		output.outStr( table_ref.getTable().getName() );
		output.outChar('.');
		output.outStr( k.getName() );
	    output.outChar(']');
	output.outStr( ")" );
    }
    
    public void genColumnNullReset( OutputSupport.Unit output, TableUse table_ref, Column k, boolean is_null ) {
	  // Emits an assignment that sets or clears the column's null flag in the cursor's current
	  // row.
	  output.outStr( accessRowFromCursor(table_ref) );
          output.outStr("._column."  );
		output.outStr( "_null" );
		output.outChar('[');
		output.outStr( table_ref.getTable().getName() );
		output.outChar('.');
		output.outStr( k.getName() );
	   output.outChar(']');
	   output.outChar(' ');
	   output.outChar('=');
	   output.outChar(' ');
	   if( is_null ) {
		output.outStr( "true" );
	   } else {
		output.outStr( "false" );
	   }
         output.outLine( ';' );
    }
    
    public void genStore( Column k, OutputSupport.Unit output ) {
    }

    public int genRetrieve( Column k, OutputSupport.Unit output ) {
	
	return    0;
    }

    public void genBlobInfo( Column k, OutputSupport.Unit output ) {
    }

    public void genColumnCmp( Column k, OutputSupport.Unit output, boolean ascend, Column orig_k ) {

	// Descending order swaps which row is the first operand. For ascending the emitted call
	// compares r1 then r2; for descending r2 then r1, which flips the sign of v.
	int		i0	= (ascend) ? 1 : 2;
	int		i1	= (ascend) ? 2 : 1;
	// If either column is nullable, both sides pass their null flags, so the argument count
	// depends on both columns. The first operand reads k and the second reads orig_k.
	boolean         nullable = k.isNullable() | orig_k.isNullable();
	    output.outStr(     "v = " );
	    genOperatorCode(   output, "CMP", k._domain, k._domain, k._domain );
	    output.outParamBeg();
	    /* domains 7..10 take a collation argument */
	    if( ((1 << k._domain.getDomainId()) & 0x780) != 0 ) {
		output.outStr( "coll" );
		output.outParamComma();
	    }
	    output.outChar( 'r' );	
	    output.outInt( i0 );
	    output.outStr( "._column._value[" );
		output.outStr( k.getTable().getName() );
		output.outChar('.');
		output.outStr( k.getName() );
	    output.outChar(']');
	    if( nullable ) {
	    output.outParamComma();
	    output.outChar( 'r' );	
	    output.outInt( i0 );
	    output.outStr( "._column._null[" );
		output.outStr( k.getTable().getName() );
		output.outChar('.');
		output.outStr( k.getName() );
	    output.outChar(']');
	    }
	    output.outParamComma();
	    output.outChar( 'r' );	
	    output.outInt( i1 );
	    output.outStr( "._column._value[" );
		output.outStr( orig_k.getTable().getName() );
		output.outChar('.');
		output.outStr( orig_k.getName() );
	    output.outChar(']');
	    if( nullable ) {
	    output.outParamComma();
	    output.outChar( 'r' );	
	    output.outInt( i1 );
	    output.outStr( "._column._null[" );
		output.outStr( orig_k.getTable().getName() );
		output.outChar('.');
		output.outStr( orig_k.getName() );
	    output.outChar(']');
	    }
	    output.outParamEnd();
	    output.outChar( ';' );
	    output.outChar( ' ' );
	    // The trailing comment names the compared column to make the generated compare body
	    // readable.
	    output.outCommentLine( orig_k.getName() );

    }

    public String getTableUseType( String name ) {

	return	"TableUse";
    }

    public String getRowType(  String type_name ) {
	
	return    "Row";
    }
    
    /**
     * Emits the row's domain array, its ROW_ORDER table and its column-id constants, and records
     * each column's storage position in _usage_order.
     */
    public void defRow( OutputSupport.Unit output, Table table ) {
	
	String          name;
	DomainUse       domain;
	int             id;
	Column          column_list;
	Column[]        ordered_list;
	Column          col;
	int             offset;
	int             n;
	int             n_columns;
	/* since we're listing the columns for offset, we might as well set the index number: */
	
	name     = table.getRowType();

	output.outStr( "static final com.sybase.asa.ultralite.support.UlDomain[] " );
	output.outStr(  name );
	output.outChar(  ' ' );
	output.outChar(  '=' );
	output.pushBrace();
	    offset	= 0;
	    column_list = table.getStorageOrderedColumnList();
	    for( col=column_list; col != null; col=col._next ) {
		// An unused column gets the current offset without advancing it, so it shares the number
		// of the next used column. It is never emitted, though, and later loops skip it.
		if (!col.isUsed()) {
		    col._usage_order = offset;
		    continue;
		}
	        col._usage_order = offset;
		++offset;
		output.outStr(          "UlDomain.alloc" );  
		output.outParamBeg();
		output.outStr(   	    "DomainDefs." );
		domain		     = col._domain;
	    	id		     = domain.getDomainId();
		output.outStr( "DOMAIN_" + domainNames[id] );
		output.outChar( ',' );
		    // The domain length is always passed; numeric domains also get their scale as a third
		    // argument.
		    output.outInt( domain.getLength() );
		    if( domain.isNumeric() ) {
			output.outParamComma();
			output.outInt( domain.getScale() );
		    }
		output.outParamEnd();
		output.outChar( ' ' );
		output.outStr( " /* ");
		    output.outStr( col.getName() );
		    if( col.isNullable() ) {
			output.outStr( "- nullable: bit index " );
		    }
		output.outStr( " */");
		output.outChar( ',' );
		output.outNL();
	    }
	output.popBrace(';');
	output.outStr( "static final short[] ROW_ORDER =" );
	output.pushBrace();
	/* NOTE WELL:  this is original column order, not storage order!!! */
		ordered_list	= table.getOriginalOrderedColumnList();
		n_columns	= ordered_list.length;
	    for( n=0; n < n_columns; ++n ) {
		col	= ordered_list[n];
		if (!col.isUsed()) {
		    continue;
		}
		offset	= col._usage_order;
		output.outInt( offset );
		output.outStr( " /* " );
		    output.outStr( col.getName() );
		output.outStr( " */" );
		output.outChar( ',' );
		output.outNL();
		
	    }
	output.popBrace(';');
	output.outLine( "public static final int" );
	output.outNL();
	output.pushDepth();
		// These ids count used columns in storage order, so each constant equals the column's
		// _usage_order and its slot in the domain array; B = 0 and A = 1 in the example above.
		id	= 0;
		for( col=table.getStorageOrderedColumnList(); col != null; col=col._next ) {
		    if (!col.isUsed()) {
			continue;
		    }
		    if( id > 0 ) {
			output.outChar( ',' );
			output.outNL();
		    }
		    output.outStr(                          col.getName() );
		    output.outChar(                         ' ' );
		    output.outChar(                         '=' );
		    output.outChar(                         ' ' );
		    output.outInt(                          id );
		    ++id;
		}
		output.outChar( ';' );
	    output.outNL();
	    output.outChar( ' ' );
	    output.outNL();
	output.popDepth();
    }
    
    /**
     * Emits copyToPrimary and copyToForeign for a foreign key and records their names on the key.
     * When the primary table is unused it returns before emitting anything, so neither name is
     * set.
     */
    private static void genForeignKeyCopyFns( ForeignKey key, OutputSupport.Unit output, String table ) {
	
	String             fn;
	Index.IndexColumn  fc;
	int                n;
	Table              primary;

	primary = key._primary_table;
	if( ! primary.isUsed() ) {
	    return;
	}
	
	/* first, the Foreign->Primary function: */

	fn = "copyToPrimary";
	    output.outStr(                             "public " );
	    output.outStr(                             "int" );
	    output.outChar(                            ' ' );
	    output.outStr(                             fn );
	    output.outParamBeg();
	    output.outStr( "com.sybase.asa.ultralite.support.ExpandedRow dst," );
	    output.outStr( "com.sybase.asa.ultralite.support.ExpandedRow src" );
	    output.outParamEnd();
	output.pushBrace();
	
	/* each entry is one column of the foreign table */
	
	    String      signal_null = null;
	    
	    fc	= key._fkey_column_list;
	    // A null counter is declared only when some column can be null; its increment is passed
	    // down as the text that runs when a source column is null.
	    if( Index.IndexColumn.anyForeignPrimaryColumnsNullable( fc ) ) {
		output.outVarDecl(                     "int", "count_nulls = 0" );
		signal_null	= "++count_nulls;";
	    }
	
	    // n is the count returned by genCopyForeignToPrimary and serves as the "all null" case
	    // value in the switch below.
	    n       = Index.IndexColumn.genCopyForeignToPrimary( output, fc, signal_null );
	    
	    if( signal_null == null ) {
		output.outReturn( "UlDefn.UL_NO_NULLS" );
	    } else {
		output.outSwitchBeg();
		    output.outStr("count_nulls");
		output.outSwitchEnd();
		output.outCaseLabel( 0 );
		    output.outReturn( "UlDefn.UL_NO_NULLS" );
		// With one column, the only non-zero count means all null, so default covers it. With n =
		// 3, 0 returns UL_NO_NULLS, 3 returns UL_ALL_NULLS, and 1 or 2 return UL_SOME_NULLS.
		if( n == 1 ) {
		    output.outDefaultLabel();
			output.outReturn( "UlDefn.UL_ALL_NULLS" );
		} else {
		    output.outCaseLabel( n );
			output.outReturn( "UlDefn.UL_ALL_NULLS" );
		    output.outDefaultLabel();
			output.outReturn( "UlDefn.UL_SOME_NULLS" );
		}
		output.outEndSwitch();
	    }
	    
	output.popBrace();
	key.setCopyToPrimaryFn( fn );
	
	/* Now for the Primary->Foreign function: */
	
	fn  = "copyToForeign";
	    output.outStr(                           "public " );
	    output.outStr(                           "void" );
	    output.outChar(                          ' ' );
	    output.outStr(                           fn );
	    output.outParamBeg();
	    output.outStr( "com.sybase.asa.ultralite.support.ExpandedRow dst, com.sybase.asa.ultralite.support.ExpandedRow src" );
	    output.outParamEnd();
	output.pushBrace();
	
	/* each entry is one column of the foreign table */	
	
	    Index.IndexColumn.genCopyPrimaryToForeign( output, key._fkey_column_list );
	    
	output.popBrace();
	key.setCopyToForeignFn( fn );
    }

}
