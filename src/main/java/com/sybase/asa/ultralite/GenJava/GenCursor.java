/*
 * Generates the Java source for one SQL statement as a class extending UlPreparedStatement.
 * gen(cursor) writes, in order: the SQL as a comment, static domain and column-name arrays, a
 * constructor, an open() or update() method, any insert/update/delete methods and
 * executeStatement(). It finishes by filling in the Begin call whose arguments depend on counts
 * gathered along the way. Per-cursor bookkeeping lives in the nested Locals class, reached by
 * casting cursor._locals, so every cursor must carry one of these. Three Query.TableUses visitors
 * walk the statement's table uses and index c._use by visit order, so their orders must agree.
 */
package com.sybase.asa.ultralite.GenJava;

import com.sybase.asa.ultralite.Code;
import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.OutputSupport.Unit;
import com.sybase.asa.ultralite.automata.ColumnUse;
import com.sybase.asa.ultralite.automata.Cursor;
import com.sybase.asa.ultralite.automata.DomainUse;
import com.sybase.asa.ultralite.automata.Exec;
import com.sybase.asa.ultralite.automata.Expr;
import com.sybase.asa.ultralite.automata.Query;
import com.sybase.asa.ultralite.automata.Statement;
import com.sybase.asa.ultralite.automata.TableUse;
import com.sybase.asa.ultralite.schema.KeyInfo;
import com.sybase.asa.ultralite.schema.Table;

import java.util.Vector;

/**
 * Codegen for Cursor -> Java.
 */
public abstract class GenCursor extends GenTable
{
    /**
     * Passed as the return expression of open(), so closeFunction ends that method with "return
     * (ResultSet)c;".
     */
    private static final String CURSOR_RET = "(ResultSet)c";

    ////////////////////////////////////////////////////////////////////////
    // c'tor
    ////////////////////////////////////////////////////////////////////////

    public GenCursor()
    {
    }

    /**
     *  create the locals to be set aside for a cursor.
     */
    public Cursor.Locals Locals()
    {
        // Every other method here casts cursor._locals to this nested Locals, so a cursor's locals
        // must be an instance of it.
        return new Locals();
    }

    /**
     * Opens "class <name> extends UlPreparedStatement {" in a unit named <name>.java, adding
     * "static " first when Code.innerClasses is set. The brace stays open until endSource pops it.
     */
    public Unit startSource( String classname )
    {
        Unit u = new Unit( classname + ".java" );
        if( Code.innerClasses )
            u.outStr( "static " );
        u.outStr( "class " );
        u.outStr( classname );
        u.outStr( " extends UlPreparedStatement" );
        u.pushBrace();
        return u;
    }

    public void endSource( Unit u )
    {
        u.popBrace();
    }

    /**
     * return_type is not used: the header is just a nested unit at the parent's current position,
     * and endHeader has nothing to close.
     */
    public Unit startHeader( Unit parent, String return_type )
    {
        Unit u = parent.openNestedUnit();
        return u;
    }

    public Unit endHeader( Unit header )
    {
        return null;
    }

    /**
     * Same as startHeader: a nested unit in the parent, with return_type ignored.
     */
    public Unit startAPIHeader( Unit parent, String return_type )
    {
        Unit u = parent.openNestedUnit();
        return u;
    }

    public Unit endAPIHeader( Unit header )
    {
        return null;
    }

    /**
     *  allocate a variable of the given domain
     * @param  unit the unit in which to place the decl
     *  @param type  the type of the variable
     * @param comment a comment to add to the decl
     * @param nbit bit in string_null_bits: e.g. 1. 0 means no null needed.
     * @return the name of the variable
     */
    final static String allocVarDecl(
            Unit unit, DomainUse type, String comment, int nbit )
    {

        // Emits "UlValue _N = DOMAIN_<name>_<len>[_<scale>].create(); // comment". For example,
        // length 10 and scale 2 give the suffix _10_2, and length 10 with scale 0 gives just _10.
        unit.outStr( "UlValue" );
        unit.outChar( ' ' );

        // OutputSupport.uniqueInt keeps names distinct across all generated code, e.g. "_17".
        String name = "_" + OutputSupport.uniqueInt();

        unit.outStr( name );
        unit.outStr( " = " );

        int rdi = type.getDomainId();

        // GenDomain.table holds, per domain id, a linked list of the length/scale variants seen so
        // far, chained through getNext.
        DomainUse gdi = GenDomain.table[rdi];

        // Walks the list for an entry with this exact length and scale. If one exists, it is
        // reused and the list is left unchanged.
        while( (gdi != null) &&
               ((gdi.getLength() != type.getLength()) ||
                (gdi.getScale() != type.getScale() )) )
            gdi = gdi.getNext();

        // A new variant is pushed onto the front of the list by relinking type itself, so the
        // caller's DomainUse becomes part of the shared table.
        if ( gdi == null )
        {
            type.setNext(GenDomain.table[rdi]);
            GenDomain.table[rdi] = type;
            gdi = type;
        }

        int sdi = gdi.getDomainId();

        unit.outStr( "DOMAIN_" );
        unit.outStr( Gen.domainNames[sdi] );
        unit.outChar( '_' );
        unit.outInt( gdi.getLength() );
        if (gdi.getScale() !=0 )
        {
            unit.outChar( '_' );
            unit.outInt( gdi.getScale() );
        }
        unit.outStr(".create()");

        // nbit is 1-based, with 0 meaning no null bit. The comment shows the 0-based index, so
        // nbit 3 appears as " null bit: 2".
        if( nbit != 0 )
        {
            nbit--;
            comment += " null bit: " + nbit;
        }

        unit.outChar( ';' );
        unit.outCommentLine( comment );

        return name;
    }

    /**
     * Emits one local per table use, "<TableType> <name> = c._use[i];", numbered in queryUses
     * visit order.
     */
    public static void genTableUseVars( Unit unit, Cursor cursor )
    {
        cursor.queryUses( new QueryRowData( unit ) );
    }

    /**
     * Cursor-level temporaries are slots in the domains_temp array. The returned expression
     * indexes c._sqlda_tmp by the slot number, so the first allocation yields
     * "c._sqlda_tmp._value[0]". nbit is not consulted.
     */
    public String allocCursorVar(
            Cursor cursor, DomainUse type, String comment, int nbit )
    {
        Locals locals = (Locals) cursor._locals;

        int index = locals.allocCursor(type, comment);

        return "c._sqlda_tmp._value[" + index + ']';
    }

    /**
     * Null indexes come from the struct unit's own counter, so initStruct must already have run
     * for this cursor.
     */
    public int getNextCursorNullIndex( Cursor cursor )
    {
        Locals l = (Locals) cursor._locals;
        return l.getStruct().getNextNullIndex();
    }

    /**
     * Flags are numbered downward from -1 (see Locals.getNextFlag). genFlagBitRef and
     * genFlagBitSetReset map them back to array slots.
     */
    public int getNextFlagIndex( Cursor cursor )
    {
        Locals l = (Locals) cursor._locals;
        return l.getNextFlag();
    }

    /**
     * Converts the negative flag id to a zero-based slot with -flag_bit - 1, so -1 becomes slot 0
     * and -3 becomes slot 2. It emits the read as the expression "(c._flag_var[2])" with no
     * statement terminator.
     */
    public void genFlagBitRef( Unit u, int flag_bit )
    {
        int i = -flag_bit;
        i--;

        u.outStr( "(" );
    
        u.outStr( "c._flag_var" );
        u.outChar( '[' );
        u.outInt( i );
        u.outStr( "]" );

        u.outStr( ")" );
    }

    /**
     * Uses the same -flag_bit - 1 mapping as genFlagBitRef and emits a complete assignment, e.g.
     * "c._flag_var[0]  = true;".
     */
    public void genFlagBitSetReset( Unit u, int flag_bit, boolean set )
    {
        int i = -flag_bit;
        i--;

        u.outStr( "c._flag_var" );
        u.outChar( '[' );
        u.outInt( i );
        u.outStr( "] " );
        u.outChar( ' ' );
        u.outChar( '=' );
        u.outChar( ' ' );

        if( set )
            u.outStr( "true" );
        else
            u.outStr( "false" );

        u.outLine( ';' );
    }

    public void genStateRef( Unit unit, int id )
    {
        unit.outStr( "c._state[" );
        unit.outInt( id );
        unit.outChar( ']' );
    }

    /**
     * The Java output needs no static qualifier for cursor-local functions, so this writes
     * nothing.
     */
    public void outStaticIfLocal( Cursor cursor, Unit u )
    {
    }

    /**
     * Stores the return expression in Locals for closeFunction, writes the signature line and
     * opens the body. It then reserves four nested units, so declarations added later still appear
     * above the body code written next.
     */
    public void openFunction( Cursor cursor, Unit u, String return_type, String retval_expr )
    {
        Locals l = (Locals) cursor._locals;

        l.setRetExpr( retval_expr );

        u.outLine( return_type );
        u.pushBrace();

        l.openLocalsUnit( u );
    }

    /**
     * When return_written is true, the caller has already emitted an unterminated return (see the
     * update() path in gen). Only the statement end and the closing brace are added in that case.
     */
    public void closeFunction( Cursor cursor, Unit u, boolean return_written )
    {
        Locals l = (Locals) cursor._locals;

        // Reserves a spot just before the return that is added here; closeLocalsUnit clears the
        // list of such spots right afterwards.
        if( !return_written )
            l.scheduleBeforeReturnOutput( u );

        // Must come after the last local allocation in the body, because it sizes the _null array
        // from the locals unit's null index and then drops the unit references.
        l.closeLocalsUnit();

        if( !return_written )
        {
            // A null return expression produces a bare "return;", as the void insert/update/delete
            // methods need.
            String retval_expr = l.getRetExpr();
            u.outStr( "return" );
            if( retval_expr != null )
            {
                u.outChar( ' ' );
                u.outStr( retval_expr );
            }
        }

        u.outEndStmt();
        u.popBrace();

        // Clears the expression so the next function starts without a stale return value.
        l.setRetExpr( null );
    }

    /**
     * A negative index has no state to resume, so it becomes UlDefn.UL_QS_IMPOSSIBLE; for example,
     * -1 yields that constant and 4 yields "4".
     */
    public void genQueryState( Unit unit, int state_index )
    {
        if( state_index >= 0 )
            unit.outInt( state_index );
        else
            unit.outStr( "UlDefn.UL_QS_IMPOSSIBLE" );
    }

    public void genBeginCall(
            Cursor cursor,
            Unit u,
            String begin_code,
            boolean in_header )
    {
        // Only the open() header does work here; the insert/update/delete bodies call this with
        // in_header false and nothing is emitted.
        if( in_header )
        {
            QueryOpen qo = new QueryOpen( u, this );

            Locals l = (Locals) cursor._locals;

            // Attaches the orphan struct unit at this point in open(). endCursorStruct later
            // writes "c = openBegin(...)" into it, placing that call ahead of the initialize calls
            // that follow. setStruct dereferences the unit that initStruct creates.
            l.setStruct( u );

            l._kind = begin_code;
            l._use_count = 0;

            Query q = cursor.getQuery();
            // Generates the query's open-to-DB code after the struct slot and before the per-use
            // initialize calls.
            q.genOpenToDB();

            // Resets the visitor's counter to 0 and turns on real output, so each use emits
            // c._use[i].initialize(...).
            qo.justCount( false );

            cursor.queryUses( qo );

            int j = qo.getCount();

            // The number of uses visited becomes the use-count argument of the Begin call written
            // by endCursorStruct.
            l._use_count = j;
        }
    }

    public void genEndCall(
            Cursor cursor,
            Unit u,
            String end_code,
            boolean in_header,
            String optional_arg )
    {
        // In a header, emits c._use[i].fini() for every table use before the End call.
        if( in_header )
        {
            cursor.queryUses( new QueryClose( u ) );
        }

        // Produces e.g. "openEnd(c);", or "openEnd(c, <arg>);" when an optional argument is given.
        u.outStr( end_code + "End" );
        u.outParamBeg();
        u.outStr( "c" );

        if( optional_arg != null )
        {
            u.outParamComma();
            u.outStr( optional_arg );
        }

        u.outParamEnd();
        u.outEndStmt();
    }

    public void genEndCall(
            Cursor cursor,
            Unit u,
            String end_code,
            boolean in_header )
    {
        genEndCall( cursor, u, end_code, in_header, null );
    }

    /**
     * Computed columns are stored in domains_temp slots with no comment; null_bit is passed on but
     * allocCursorVar does not use it.
     */
    public String genQueryComputedColumn(
            Cursor cursor,
            Unit u,
            DomainUse type,
            int null_bit )
    {
        return allocCursorVar(cursor, type, null, null_bit );
    }

    public void gen( Cursor cursor )
    {
        Unit u = cursor.getCode();
        Statement statement = cursor.getStatement();

        // Puts the statement's SQL as a comment at the top of the generated code.
        u.outCommentLine( statement.getSql() );

        // Input host variables become a static domains_in array. Each entry is
        // UlDomain.alloc(DomainDefs.DOMAIN_<name>,<len>), with the scale appended only for numeric
        // domains, and is passed to the superclass constructor.
        Statement.HostVar rvars[] = statement.getHostVars(false);
        if( rvars.length != 0 )
        {
            u.outStr( "private static final UlDomain[] " );
            u.outStr( "domains_in" );
            u.outChar( ' ' );
            u.outChar( '=' );
            u.pushBrace();
            for( int index = 0; index < rvars.length; index++ )
            {
                Statement.HostVar hv = rvars[index];
                DomainUse di = hv.getInputDomainUse();

                u.outStr( "UlDomain.alloc");
                u.outParamBeg();
                u.outStr( "DomainDefs." );
                int rdi = di.getDomainId();
                u.outStr( "DOMAIN_" );
                u.outStr( Gen.domainNames[rdi] );
                u.outChar( ',' );
                u.outInt( di.getLength() );
                if( di.isNumeric() )
                {
                    u.outParamComma();
                    u.outInt( di.getScale() );
                }
                u.outParamEnd();
                u.outChar( ',' );
                u.outCommentLine(null);
            }
            // Reports this array's length to the global generator's domain-count tracking.
            Code.gen.setMaxDomainCount(rvars.length);
            u.popBrace( ';' );
        }


        String cname = cursor.getName();

        u.outLine( "public " + cname + "( UlConnection con )" );
        u.pushBrace();

        u.outStr( "super" );
        u.outParamBeg();
        u.outStr( "con" );
        u.outParamComma();
        // The constructor passes null instead of domains_in when there are no input host
        // variables, matching the case where the array was not declared.
        u.outStr( cursor.getStatement().getHostVars(false).length == 0
                  ? "null"
                  : "domains_in" );
        u.outParamEnd();
        u.outEndStmt();

        u.popBrace();

        // Output host variables get domains_out in the same entry format. Their domains also come
        // from getInputDomainUse.
        Statement.HostVar[] cvars = statement.getHostVars(true);

        if( cvars.length != 0 )
        {
            u.outStr( "private static final UlDomain[] " );
            u.outStr( "domains_out" );
            u.outChar( ' ' );
            u.outChar( '=' );
            u.pushBrace();

            for( int i = 0; i < cvars.length; i++ )
            {
                Statement.HostVar hv = cvars[i];
                DomainUse di = hv.getInputDomainUse();

                u.outStr( "UlDomain.alloc" );
                u.outParamBeg();
                u.outStr( "DomainDefs." );
                int rdi = di.getDomainId();
                u.outStr( "DOMAIN_" );
                u.outStr( Gen.domainNames[rdi] );
                u.outChar( ',' );
                u.outInt( di.getLength() );
                if( di.isNumeric() )
                {
                    u.outParamComma();
                    u.outInt( di.getScale() );
                }
                u.outParamEnd();
                u.outChar( ',' );
                u.outCommentLine(null);
            }
            Code.gen.setMaxDomainCount(cvars.length);
            u.popBrace( ';' );
        }

        {
            // column_names_out and table_names_out are always declared, with null when there are
            // no output host variables. A name the statement cannot supply becomes the empty
            // string "" in the array.
            u.outStr( "private static final String[] column_names_out = " );
            if( cvars != null && cvars.length > 0 )
            {
                u.pushBrace();
                for( int i = 0; i < cvars.length; ++i )
                {
                    u.outChar( '"' );
                    String s = statement.getColumnNameOut(i);
                    if( s != null ) // may be null if UNKNOWN
                        u.outStr(s);
                    u.outChar( '"' );
                    u.outChar( ',' );
                    u.outNL();
                }
                u.popBrace( ';' );
            }
            else
            {
                u.outStr( "null" );
                u.outChar( ';' );
            }
            u.outNL();

            u.outStr( "private static final String[] table_names_out = " );
            if( cvars != null && cvars.length > 0 )
            {
                u.pushBrace();

                for( int i = 0; i < cvars.length; ++i )
                {
                    u.outChar( '"' );
                    String s = statement.getTableNameOut( i );
                    if( s != null ) // may be null if UNKNOWN
                        u.outStr(s);
                    u.outChar( '"' );
                    u.outChar( ',' );
                    u.outNL();
                }
                u.popBrace( ';' );
            }
            else
            {
                u.outStr( "null" );
                u.outChar( ';' );
            }
            u.outNL();
        }

        // Must precede the open() method. initStruct opens the domains_temp declaration at this
        // position in the class, and genQueryComputedColumns allocates its first slots.
        if( cursor.needsStruct() )
        {
            Locals l = (Locals) cursor._locals;
            l.initStruct( u );

            cursor.genQueryComputedColumns( cursor.getHeader() );
        }

        // Statements that do not need execute get returnsResultSet() and an open() that returns
        // the cursor object. Statements that need execute instead get an update() method when a
        // simple execute exists.
        if( !statement.needsExecute() )
        {
            u.outLine( "public boolean returnsResultSet()" );
            u.outLine( "{" );
            u.outLine( "    return true;" );
            u.outLine( "}" );

            openFunction(
                    cursor,
                    u,
                    "public ResultSet open() throws SQLException",
                    CURSOR_RET );

            // Declares the local c of the cursor's type. The Begin call written later into the
            // struct assigns it.
            cursor._locals.outLocalVar( cursor.getTypeName(), "c" );

            genBeginCall( cursor, u, "open", true ); // in_header = true;

            // in_header is false here, so no fini calls are made; this only writes "openEnd(c);".
            genEndCall( cursor, u, "open", false );

            closeFunction( cursor, u, false );
        }
        else
        {
        Exec exec = cursor.getSimpleExecute();
        if( exec != null )
        {
            // Writes "<executeName>(<tableId>?)" and then "return true" without a terminator.
            // closeFunction with return_written true adds the terminator and the closing brace.
            Code.gen.openFunction(
                    cursor,
                    u,
                    "public boolean update()  throws SQLException",
                    null );

            u.outStr( exec.getExecuteName() );
            u.outParamBeg();

            if( exec.needsTableIdParm() )
                u.outStr( exec.getTableIdParm() );

            u.outParamEnd();
            u.outEndStmt();

            u.outStr( "return true" );

            Code.gen.closeFunction( cursor, u, true );
        }

        }

        // insert, update and delete methods take a UlCursor named c, so the c._use[i] locals
        // emitted by QueryRowData bind to that parameter.
        if( statement.needsInsert() )
        {
            openFunction(
                    cursor,
                    u,
                    "public void insert( UlCursor c ) ",
                    null );

            u.outLine( "insertBegin();" );

            cursor.queryUses( new QueryRowData( u ) );

            genBeginCall( cursor, u, "Insert", false );

            Query insert_code = cursor.getQuery();

            TableUse tu = cursor.getOneTable( "INSERT" );

            // For INSERT, defaults are added with force_nonnull false before the request code and
            // the insert call.
            genDefaultValues( tu, insert_code, false );

            insert_code.genReqToDB();

            genInsertCall( tu, insert_code );

            u.outLine( "insertEnd();" );

            closeFunction( cursor, u, false );
        }

        if( statement.needsUpdate() )
        {
            openFunction(
                    cursor,
                    u,
                    "public void update( UlCursor c ) ",
                    null );

            u.outLine( "updateBegin();" );

            cursor.queryUses( new QueryRowData( u ) );

            genBeginCall( cursor, u, "Update", false );

            Query update_code = cursor.getQuery();

            update_code.genReqToDB();

            TableUse utu = cursor.getOneTable( "UPDATE" );

            genUpdateCall( utu, u );

            u.outLine( "updateEnd();" );

            closeFunction( cursor, u, false );
        }

        if( statement.needsDelete() )
        {
            openFunction(
                    cursor,
                    u,
                    "public void delete( UlCursor c ) ",
                    null );

            u.outLine( "deleteBegin();" );

            cursor.queryUses( new QueryRowData( u ) );

            genBeginCall( cursor, u, "Delete", false );

            TableUse dtu = cursor.getOneTable( "DELETE" );

            genDeleteCall( dtu, u );

            u.outLine( "deleteEnd();" );

            closeFunction( cursor, u, false );
        }


        // Must run before endCursorStruct, because query generation allocates the flags,
        // temporaries and states that the Begin call and flag array are sized from.
        cursor.genAllQueries();

        boolean execute = statement.needsExecute();
        boolean return_result_set = statement.javaResultSetProduced();

        u.outLine( "public boolean executeStatement() throws SQLException" );
        u.pushBrace();

        // executeStatement() calls update() when the statement needs execute and open() otherwise.
        // It returns true only when a Java ResultSet is produced.
        String boolrtn = return_result_set
                ? "true"
                : "false";

        if( execute )
            u.outStr( "update" );
        else
            u.outStr( "open" );

        u.outParamBeg();
        u.outParamEnd();
        u.outEndStmt();

        u.outStr( "return "+ boolrtn );
        u.outEndStmt();
        u.popBrace();


        GenDomain.genUse(u);
        // Last step, so that _cursor_count, _flag_count and _use_count hold their final values
        // when the Begin call is written.
        endCursorStruct(cursor);
    }

    /**
     * Emits "c._use[i]", the same indexing used by the three visitors below.
     */
    final static void cursorUse( Unit u, int i )
    {
        u.outStr( "c." );
        u.outStr( "_use" );
        u.outChar( '[' );
        u.outInt( i );
        u.outChar( ']' );
    }

    /**
     * Fills the placeholder left by QueryOpen when a use's next state was not known at open time.
     * Clearing the unit afterwards means it is filled only once.
     */
    public void genInitStateParm( TableUse tu )
    {
        Unit u = tu.getStateUnit();

        if( u != null )
        {
            genQueryState( u, tu.getNextState() );
            tu.setStateUnit( null );
        }
    }

    public void genStartCall(
        TableUse use,
        Unit unit,
        Query owner )
    {
        // Emits a full statement "<use>.start(<direction>);". The equal, foreign and primary start
        // variants below emit only an expression with no terminator, for the caller to embed.
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "start" );
        unit.outParamBeg();

        owner.genDirectionExpr( unit );

        unit.outParamEnd();
        unit.outEndStmt();
    }

    /**
     * Emits "<use>.lookupStart(<direction>, <start_state>);".
     */
    public void genLookupStartCall(
        TableUse use,
        Unit unit,
        Query owner,
        int start_state )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "lookupStart" );
        unit.outParamBeg();

        owner.genDirectionExpr( unit );

        unit.outParamComma();
        unit.outInt( start_state );
        unit.outParamEnd();
        unit.outEndStmt();
    }

    public void genEqualStartCall(
        TableUse use,
        Unit unit,
        Query owner,
        int start_state )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "equalStart" );
        unit.outParamBeg();
        owner.genDirectionExpr( unit );
        unit.outParamComma();
        unit.outInt( start_state );
        unit.outParamEnd();
    }

    /**
     * The table use being driven comes first, e.g. "<use>.foreignStart(<start_use>, <direction>)".
     */
    public void genForeignStartCall(
        TableUse use,
        Unit unit,
        Query owner,
        TableUse start_use )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "foreignStart" );
        unit.outParamBeg();
        unit.outStr( genTuRef( start_use ) );
        unit.outParamComma();
        owner.genDirectionExpr( unit );
        unit.outParamEnd();
    }

    public void genPrimaryStartCall(
        TableUse use,
        Unit unit,
        Query owner,
        TableUse start_use )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "primaryStart" );
        unit.outParamBeg();
        unit.outStr( genTuRef( start_use ) );
        unit.outParamComma();
        owner.genDirectionExpr( unit );
        unit.outParamEnd();
    }

    /**
     * Records next_state on the use so that a later genInitStateParm can fill QueryOpen's
     * placeholder. It emits only the expression "<use>.next(<direction>)".
     */
    public void genNextCall(
        TableUse use,
        Unit unit,
        Query owner,
        int next_state )
    {
        use.setNextState( next_state );
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "next" );
        unit.outParamBeg();
        owner.genDirectionExpr( unit );
        unit.outParamEnd();
    }

    /**
     * Also records next_state for genInitStateParm. It emits the expression
     * "<use>.equalNext(<direction>, <start_state>)".
     */
    public void genEqualNextCall(
        TableUse use,
        Unit unit,
        Query owner,
        int start_state,
        int next_state )
    {
        use.setNextState( next_state );
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "equalNext" );
        unit.outParamBeg();
        owner.genDirectionExpr( unit );
        unit.outParamComma();
        unit.outInt( start_state );
        unit.outParamEnd();
    }

    public void genDeleteCall( TableUse use, Unit unit )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "delete" );
        unit.outParamBeg();
        unit.outParamEnd();
        unit.outEndStmt();
    }

    /**
     * Default values are added by the table itself. force_nonnull is true from genInsertValuesCall
     * and false from the INSERT method in gen.
     */
    public void genDefaultValues(
        TableUse use,
        Query owner,
        boolean force_nonnull )
    {
        Table t = use.getTable();

        t.addDefaultValues( use, owner, force_nonnull );
    }

    /**
     * Writes to the owning query's code unit, not to a unit argument.
     */
    public void genInsertCall(
        TableUse use,
        Query owner )
    {
        Unit unit = owner.getCode();
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "insert" );
        unit.outParamBeg();
        unit.outParamEnd();
        unit.outEndStmt();
    }

    /**
     * Expression only, with no terminator, e.g. "<use>.cursorRow()".
     */
    public void genCursorRowCall(
        TableUse use,
        Unit unit )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "cursorRow" );
        unit.outParamBeg();
        unit.outParamEnd();
    }

    public void genUpdateCall(
        TableUse use,
        Unit unit )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "update" );
        unit.outParamBeg();
        unit.outParamEnd();
        unit.outEndStmt();
    }

    public void genResetCall(
        TableUse use,
        Unit unit )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "reset" );
        unit.outParamBeg();
        unit.outParamEnd();
        unit.outEndStmt();
    }

    public void genTruncateCall(
        TableUse use,
        Unit unit )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "truncate" );
        unit.outParamBeg();
        unit.outParamEnd();
        unit.outEndStmt();
    }

    public void genSupplyNullsCall(
        TableUse use,
        Unit unit )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "supplyNulls" );
        unit.outParamBeg();
        unit.outParamEnd();
        unit.outEndStmt();
    }

    /**
     * Expression only, e.g. "<use>.getRowId()"; owner is not consulted.
     */
    public void genGetRowIdCall(
        TableUse use,
        Unit unit,
        Query owner )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "getRowId" );
        unit.outParamBeg();
        unit.outParamEnd();
    }

    /**
     * Emits "<use>.fill(<use>._row);".
     */
    public void genFillRowCall(
        TableUse use,
        Unit unit )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "fill" );
        unit.outParamBeg();
        unit.outStr( accessRowFromCursor( use ) );
        unit.outParamEnd();
        unit.outEndStmt();
    }

    /**
     * The row id comes from the expression's reference in the owning query, e.g.
     * "<use>.fillFromRowId(<expr>, <use>._row);".
     */
    public void genFillFromRowIdCall(
        TableUse use,
        Unit unit,
        Query owner,
        Expr expr )
    {
        unit.outStr( genTuRef( use ) );
        unit.outChar( '.' );
        unit.outStr( "fillFromRowId" );
        unit.outParamBeg();
        expr.genReference( owner );
        unit.outParamComma();
        unit.outStr( accessRowFromCursor( use ) );
        unit.outParamEnd();
        unit.outEndStmt();
    }

    /**
     * Emits "<use>.fillFromMax(this, <use>._row, <Class>.<TableOriginalName>_Idx, <keyId>);", or
     * fillFromMin when max is false.
     */
    public void genFillFromMinMax(
        TableUse use,
        Unit unit,
        KeyInfo key,
        Table table,
        boolean max )
    {
        if( max )
        {
            unit.outStr( genTuRef( use ) );
            unit.outChar( '.' );
            unit.outStr( "fillFromMax" );
        }
        else
        {
            unit.outStr( genTuRef( use ) );
            unit.outChar( '.' );
            unit.outStr( "fillFromMin" );
        }
        unit.outParamBeg();
        unit.outStr( "this" );
        unit.outParamComma();
        unit.outStr( accessRowFromCursor( use ) );
        unit.outParamComma();
        unit.outStr( Code.className );
        unit.outChar( '.' );
        unit.outStr( table.getOriginalName() );
        unit.outStr( "_Idx" );
        unit.outParamComma();
        unit.outInt( key.getId() );
        unit.outParamEnd();
        unit.outEndStmt();
    }

    /**
     * Order matters: defaults are forced non-null first, then each column's value is initialised,
     * then the insert call is emitted, so explicit values overwrite defaults.
     */
    public void genInsertValuesCall(
        TableUse use,
        Unit unit,
        Query owner )
    {
        genDefaultValues( use, owner, true );
        ColumnUse[] cols = use.getColumns();
        int cc = cols.length;
        for( int ii = 0; ii < cc; ++ii )
        {
            ColumnUse cu = cols[ii];
            cu.genInitColumn( unit, owner );
        }
        genInsertCall( use, owner );
    }

    /**
     * Unlike insert, no defaults are applied; the columns are initialised and the update call
     * follows.
     */
    public void genUpdateValuesCall(
        TableUse use,
        Unit unit,
        Query owner )
    {
        ColumnUse[] cols = use.getColumns();
        int cc = cols.length;
        for( int ii = 0; ii < cc; ++ii )
        {
            ColumnUse cu = cols[ii];
            cu.genInitColumn( unit, owner );
        }
        genUpdateCall( use, unit );
    }

    public String accessRowFromCursor( TableUse use )
    {
        // genTuRef is the table use's name, the same name QueryRowData declares as a local, so
        // "<name>._row" resolves in the generated method.
        return genTuRef( use ) + "._row";
    }

    public String accessColumnFromCursor( TableUse use )
    {
        return genTuRef( use ) + "._row._column";
    }

    public String genTuRef( TableUse use )
    {
        return use.getName();
    }

    /**
     * Writes one array entry in the same format as the domains_in, domains_out and domains_temp
     * arrays, with a trailing comma and an optional line comment.
     */
    final static void genDomainAlloc(
        Unit unit, DomainUse type, String comment )
    {

        unit.outStr( "UlDomain.alloc" );
        unit.outParamBeg();
        unit.outStr( "DomainDefs." );

        int rdi = type.getDomainId();

        unit.outStr( "DOMAIN_" );
        unit.outStr( Gen.domainNames[rdi] );
        unit.outChar( ',' );
        unit.outInt( type.getLength() );
        if( type.isNumeric() )
        {
            unit.outParamComma();
            unit.outInt( type.getScale() );
        }
        unit.outParamEnd();

        unit.outChar( ',' );
        unit.outCommentLine( comment );
    }

    public void genSqldaOut( Unit unit, int place )
    {
        unit.outStr( "c." );
        unit.outStr( "_sqlda_out." );
        unit.outStr( "_value" );
        unit.outChar( '[' );
        unit.outInt( place );
        unit.outStr( "]" );

    }

    public void genToHostVar( Query owner, Expr expr,
                              Statement.HostVar host_var, int index )
    {
        Unit unit = owner.getCode();

        // The expression's code must run before its value is referenced in the conversion call
        // below.
        expr.genCode( owner );

        boolean null_avail = expr.isNullable();

        // When the value can be null, the conversion call's result is assigned to
        // c._sqlda_out._null[index].
        if( null_avail )
        {
            unit.outStr( "c." );
            unit.outStr( "_sqlda_out._null[" );
            unit.outInt( index );
            unit.outStr( "]" );

            unit.outStr( " = " );
        }

        DomainUse host_var_domain = host_var.getInputDomainUse();
        
        // The FROMDB operation is looked up with the host variable's domain as all three operand
        // domains.
        int op_index = RtName.getOperationIndex("FROMDB",
                                                host_var_domain.getDomainId(), 
                                                host_var_domain.getDomainId(),
                                                host_var_domain.getDomainId());
                                              
        unit.outStr( RtName.getClass(op_index) + '.' + RtName.getMethod(op_index) );

        unit.outParamBeg();

        unit.outStr ( "this" );
        unit.outParamComma();

        // Emits "Class.method(this, domains_out[i], c._sqlda_out._value[i], <expr>[,
        // <exprNull>]);". The output slot index matches the domains_out entry.
        unit.outStr( " domains_out[" );
        unit.outInt( index );
        unit.outChar( ']' );

        unit.outParamComma();

        genSqldaOut( unit, index );

        unit.outParamComma();
        expr.genReference( owner );
        if( null_avail )
        {
            unit.outParamComma();
            expr.genNullReference( owner );
        }

        unit.outParamEnd();
        unit.outEndStmt();
    }

    /**
     * With check_null, the null flag for the same slot is appended as a second argument, e.g.
     * "c._sqlda_in._value[2], c._sqlda_in._null[2]".
     */
    public void genSqldaIn( Unit unit, int place, boolean check_null )
    {

        unit.outStr( "c." );
        unit.outStr( "_sqlda_in." );
        unit.outStr( "_value" );
        unit.outChar( '[' );
        unit.outInt( place );
        unit.outStr( "]" );
        if( check_null )
        {
            unit.outParamComma();
            unit.outStr( "c." );
            unit.outStr( "_sqlda_in." );
            unit.outStr( "_null" );
            unit.outChar( '[' );
            unit.outInt( place );
            unit.outStr( "]" );
        }
    }

    public void genFromHostVar(
            Query owner,
            Expr expr,
            Statement.HostVar host_var,
            int place )
    {
        Unit unit = owner.getCode();

        boolean value_is_nullable = expr.isNullable();

        // Nullable targets get "if (c._sqlda_in._null[p]) { set null } else { ... }". The cast and
        // the clearing of the null flag happen only in the else branch.
        if( value_is_nullable )
        {
            unit.outIfBeg();
            unit.outStr( "c." );
            unit.outStr( "_sqlda_in._null[" );
            unit.outInt( place );
            unit.outStr( "]" );
            unit.outIfEnd();

            expr.genNullSetResetCode( owner, true );

            unit.outElse();
        }

        DomainUse ddi = expr.getDomain();
        
        // The cast operation uses the target expression's domain for all three operands. Its
        // arguments are the domain reference, the target and the input slot.
        int op_index = RtName.getOperationIndex("cast", ddi.getDomainId(), ddi.getDomainId(), ddi.getDomainId());
        
        unit.outStr( RtName.getClass(op_index) + '.' + RtName.getMethod(op_index) );

        unit.outParamBeg();

        outDomainRef( unit, expr.getDomain() );
        unit.outParamComma();
        expr.genReference( owner );
        unit.outParamComma();

        genSqldaIn( unit, place, false );

        unit.outParamEnd();
        unit.outEndStmt();

        if( value_is_nullable )
        {
            expr.genNullSetResetCode( owner, false );
            unit.outEndIf();
        }
    }

    /**
     * Emits a comparison expression with no terminator, "CMP-op(this, e1, e2)". Both operands are
     * treated as expr_1's domain.
     */
    public void genMacroCompare(
            Query query,
            int cmp,
            Expr expr_1,
            Expr expr_2 )
    {
        Unit u = query.getCode();

        DomainUse di = expr_1.getDomain();

        genOperatorCode( u, "CMP", di, di, di );

        u.outParamBeg();

        u.outStr("this");
        u.outParamComma();
        expr_1.genReference( query );
        u.outParamComma();
        expr_2.genReference( query );
        u.outParamEnd();
    }

    /**
     * Reads the counter as a Java int: "((int) ((UlInteger) <ref>).getValue())".
     */
    public void genCounterReferenceAsInt(
            Query query,
            Expr expr )
    {
        Unit u = query.getCode();

        u.outStr( "((int) ((UlInteger) " );
        expr.genReference( query );
        u.outStr( ").getValue())" );
    }

    public void genCounterAssignInt(
            Query query,
            Expr expr_1,
            int value )
    {
        Unit u = query.getCode();

        u.outStr( "((UlInteger) " );
        expr_1.genReference( query );
        u.outStr( ").setValue( " );
        u.outInt( value );

        u.outStr( " )" );

        u.outEndStmt();
    }

    /**
     * Emits "((UlInteger) e1).setValue( ((UlInteger) e2).add( 1 ) );". This relies on add
     * returning the incremented value.
     */
    public void genCounterAssignPreinc(
            Query query,
            Expr expr_1,
            Expr expr_2 )
    {
        Unit u = query.getCode();

        u.outStr( "((UlInteger) " );
        expr_1.genReference( query );
        u.outStr( ").setValue( ((UlInteger) " );
        expr_2.genReference( query );
        u.outStr( ").add( 1 ) )" );
        u.outEndStmt();
    }


    public void genCounterIncrement(
            Query query,
            Expr expr_1,
            int value )
    {
        Unit u = query.getCode();

        u.outStr( "((UlInteger) " );
        expr_1.genReference( query );
        u.outStr( ").add( " );
        u.outInt( value );

        u.outStr( " )" );

        u.outEndStmt();
    }


    public void genDirectionalIntAssign(
            Query query,
            Expr expr_1,
            int forward,
            int backward )
    {
        Unit u = query.getCode();

        u.outStr( "((UlInteger) " );
        expr_1.genReference( query );
        u.outStr( ").setValue( " );

        // With a runtime direction, both constants are emitted behind a direction test, e.g.
        // forward 1 and backward -1 give "<forward> ? 1 : -1". A fixed direction picks one
        // constant at generation time.
        if( query.hasVariableDirection() )
        {
            u.outDirForward();
            u.outStr( " ? " );
            u.outInt( forward );
            u.outStr( " : " );
            u.outInt( backward );
        }
        else if ( query.isOnlyForwardDirection() )
        {
            u.outInt( forward );
        }
        else
        {
            u.outInt( backward );
        }

        u.outStr( " )" );  

        u.outEndStmt();
    }


    public void genDirectionalIncrement(
            Query query,
            Expr expr_1 )
    {
        Unit u = query.getCode();

        u.outStr( "((UlInteger) " );
        expr_1.genReference( query );

        u.outStr( ").add( " );
        // Adds the query's direction expression to the counter, so the step follows the scan
        // direction.
        query.genDirectionExpr( u );
        u.outStr( " )" );

        u.outEndStmt();
    }

    public void genCounterInit(
            Query query,
            Expr expr,
            int value )
    {
        Unit u = query.getCode();

        expr.genReference( query );
        u.outStr( ".assign" );
        u.outParamBeg();
        u.outInt( value );

        u.outParamEnd();

        u.outEndStmt();

        // After assigning a constant, a nullable counter must have its null flag cleared.
        if( expr.isNullable() )
        {
            expr.genNullSetResetCode( query, false );
        }
    }

    /**
     * Each host expression with a BLOB domain gets one INCREFCNT call on its reference. tu is not
     * consulted, and genBLOBDecRefCounts emits the matching DECREFCNT calls.
     */
    public void genBLOBIncRefCounts( Cursor c, Unit u, TableUse tu,
                                     Query query )
    {
        for( Expr e : c.getHostExprs() )
        {
            DomainUse di = e.getDomain();
            if( di.isBLOB() )
            {
                genOperatorCode( u, "INCREFCNT", di, di, di );

                u.outParamBeg();

                outDomainRef( u, di);
                u.outParamComma();
                e.genReference( query );
                u.outParamEnd();
                u.outEndStmt();
            }
        }
    }

    public void genBLOBDecRefCounts( Cursor c, Unit u, TableUse tu,
                                     Query query )
    {
        for( Expr e : c.getHostExprs() )
        {
            DomainUse di = e.getDomain();
            if( di.isBLOB() )
            {
                genOperatorCode( u, "DECREFCNT", di, di, di );

                u.outParamBeg();

                outDomainRef( u, di);
                u.outParamComma();
                e.genReference( query );
                u.outParamEnd();
                u.outEndStmt();
            }
        }
    }

    /**
     * Writes into the struct unit that genBeginCall placed in open(): "c =
     * <kind>Begin(domains_out|null, domains_temp|null, retainedStateQueries, useCount,
     * column_names_out, table_names_out);".
     */
    private static void endCursorStruct( Cursor cursor )
    {
        if( !cursor.needsStruct() )
            return;

        Locals l = (Locals) cursor._locals;

        Unit sd = l._struct;

        sd.outStr( "c" );
        sd.outChar( ' ' );
        sd.outChar( '=' );
        sd.outChar( ' ' );
        sd.outStr( l._kind + "Begin" );
        sd.outParamBeg();
        Statement st = cursor.getStatement();
        boolean has_output_host = (st.getHostVars(true).length != 0);
        sd.outStr(!has_output_host
                  ? "null"
                  : "domains_out"
                 );
        sd.outParamComma();

        // If any temporaries were allocated, the domains_temp declaration opened by the first
        // allocCursor is closed here with "};".
        if( l._cursor_count == 0 )
        {
            sd.outStr( "null" );
        }
        else
        {
            sd.outStr( "domains_temp" );
            l._domain_temps.popBrace( ';' );
        }

        sd.outParamComma();
        sd.outInt( cursor.getNumberOfQueriesWithRetainedState() );
        sd.outParamComma();
        sd.outInt( l._use_count );
        sd.outParamComma();
        sd.outStr( "column_names_out" );
        sd.outParamComma();
        sd.outStr( "table_names_out" );

        sd.outParamEnd();

        sd.outEndStmt();

        // _flag_count counts down from 0, so negating it gives the number of flags. After three
        // getNextFlag calls, this emits "c._flag_var =  new boolean[3];".
        int flags = -l._flag_count;
        if( flags != 0 )
        {
            sd.outStr( "c." );
            sd.outStr( "_flag_var" );
            sd.outStr( " =  new boolean");
            sd.outChar( '[' );
            sd.outInt( flags );
            sd.outChar( ']' );

            sd.outEndStmt();
        }
    }

    /**
     * Declares a typed local bound to c._use[i] for each table use, so later generated calls can
     * refer to the use by name.
     */
    static class QueryRowData extends Query.TableUses
    {
        private OutputSupport.Unit _u;

        QueryRowData( OutputSupport.Unit u )
        {
            _u = u;
        }

        public void use( TableUse tu )
        {
            Unit u = _u;

            int use_index = _count++;
            u.outStr( tu.getTable().tableTypeName() );
            u.outChar( ' ' );
            u.outStr( tu.getName() );
            u.outChar( ' ' );
            u.outChar( '=' );
            u.outChar( ' ' );
            u.outStr( "c." );
            u.outStr( "_use" );
            u.outChar( '[' );
            u.outInt( use_index );
            u.outChar( ']' );
            u.outChar( ';' );
            u.outNL();
        }

    }

    /**
     * In counting mode it only advances the counter. Otherwise it emits one initialize call per
     * use, passing the table and key indexes, the scan direction and the statement and use state.
     */
    static class QueryOpen extends Query.TableUses
    {
        private OutputSupport.Unit _u;
        private boolean _just_count;
        private GenCursor _gen;

        /**
         * Also resets _count to 0, so the same instance can count once and then emit with fresh
         * indexes.
         */
        void justCount( boolean just_count )
        {
            _just_count = just_count;
            _count = 0;
        }

        QueryOpen( OutputSupport.Unit u, GenCursor g )
        {

            _u = u;
            _just_count = false;
            _gen = g;
        }

        public void use( TableUse tu )
        {
            // The index is taken before the counting check, so counting and emitting number the
            // uses identically.
            int use_index = _count++;

            if( _just_count )
                return;

            Unit u = _u;
            Query q = _q;

            u.outStr( "c." );
            u.outStr( "_use" );
            u.outChar( '[' );
            u.outInt( use_index );
            u.outChar( ']' );

            u.outChar( '.' );
            u.outStr( "initialize" );
            u.outParamBeg();

            // The first index argument uses the table's original name qualified by Code.className;
            // the second uses the table name and the key name.
            u.outStr( Code.className + '.' );
            u.outStr( tu.getTable().getOriginalName() );
            u.outStr( "_Idx" );
            u.outParamComma();

            u.outStr( tu.getTable().getName() + '.' );
            u.outStr( tu.getKeyInfo().getName() );
            u.outStr( "_Idx" );
            u.outParamComma();

            u.outStr( tu.getReversed()
                              ? "UlDefn.UL_BACKWARD"
                              : "UlDefn.UL_FORWARD" );
            u.outParamComma();

            int statement_state = q.getStateIndex();
            u.outInt( statement_state );
            u.outParamComma();
            // Three cases decide the state argument. A statement without state gives
            // UL_QS_IMPOSSIBLE; a known next state is written directly; otherwise an empty nested
            // unit is left for genInitStateParm to fill once genNextCall or genEqualNextCall sets
            // the state.
            if( statement_state == -1 )
            {
                _gen.genQueryState( u, -1 );
            }
            else if( tu.getNextState() != -1 )
            {
                _gen.genQueryState(u, tu.getNextState() );
            }
            else
            {
                // state is filled in later by genInitStateParm
                Unit nested = u.openNestedUnit();
                tu.setStateUnit( nested );
            }

            u.outParamEnd();
            u.outEndStmt();
        }
    }

    /**
     * Emits "c._use[i].fini();" for each use, in the same visit order as QueryOpen.
     */
    static class QueryClose extends Query.TableUses
    {
        private OutputSupport.Unit _u;

        QueryClose( OutputSupport.Unit u )
        {

            _u = u;
        }

        public void use( TableUse tu )
        {
            Unit u = _u;

            int use_index = _count++;

            u.outStr( "c." );
            u.outStr( "_use" );
            u.outChar( '[' );
            u.outInt( use_index );
            u.outChar( ']' );

            u.outStr( ".fini" );
            u.outParamBeg();

            u.outParamEnd();
            u.outEndStmt();
        }
    }

    /**
     * Per-cursor generation state shared by the methods above. It holds the Begin-call slot, the
     * temporary domain array, flag and use counters, and the four function-local units opened by
     * openLocalsUnit.
     */
    public static class Locals extends Cursor.Locals
    {
        /**
         * Created with no parent by initStruct and attached into the open() body by setStruct.
         */
        Unit _struct;
        int _cursor_count;
        int _use_count;
        String _kind;
        /**
         * Counts down: each flag allocation decrements it, and its negation is the flag array
         * size.
         */
        int _flag_count;

        /**
         * A nested unit at the class position where initStruct ran; it receives the domains_temp
         * array text.
         */
        Unit _domain_temps;

        /**
         * Resets the counters and creates both units. It must run before setStruct, allocCursor or
         * getNextCursorNullIndex use them.
         */
        void initStruct( Unit u )
        {
            _struct = new Unit( null ); // orphan
            _domain_temps = u.openNestedUnit();
            _cursor_count = 0;
            _flag_count = 0;
        }

        void setStruct( Unit u )
        {
            // Copies the target's depth first, so the struct's text is indented to match the spot
            // where it is attached.
            _struct.copyDepth( u );
            u.attachAsNestedUnit( _struct );
        }

        Unit getStruct()
        {
            return _struct;
        }

        int getNextFlag()
        {
            // Pre-decrement gives -1 on the first call, -2 on the second, and so on.
            return --_flag_count;
        }

        /**
         * The first allocation opens "private static final UlDomain[] domains_temp = {" and each
         * call appends one entry. The brace is closed later by endCursorStruct or endCursor.
         */
        int allocCursor( DomainUse type, String comment )
        {
            Unit temps = _domain_temps;
            int index = _cursor_count++;
            if( index == 0 )
            {
                temps.outStr( "private static final UlDomain[] " );
                temps.outStr( "domains_temp" );
                temps.outChar( ' ' );
                temps.outChar( '=' );
                temps.pushBrace();
            }
            // Reports the running array length, e.g. 3 after the third slot.
            Code.gen.setMaxDomainCount(index + 1);

            temps.outStr( "UlDomain.alloc" );
            temps.outParamBeg();
            temps.outStr( "DomainDefs." );
            int rdi = type.getDomainId();

            temps.outStr( "DOMAIN_" );
            temps.outStr( Gen.domainNames[rdi] );
            temps.outChar( ',' );
            temps.outInt( type.getLength() );

            if( type.isNumeric() )
            {
                temps.outParamComma();
                temps.outInt( type.getScale() );
            }

            temps.outParamEnd();

            temps.outChar( ',' );
            temps.outCommentLine( comment );

            return index;
        }

        /**
         * Writes the temporary-array argument plus a comma into the struct and closes domains_temp
         * when it was opened, as endCursorStruct also does.
         */
        void endCursor()
        {
            Unit sd = _struct;
            if( _cursor_count == 0 )
            {
                sd.outStr( "null" );
            }
            else
            {
                sd.outStr( "domains_temp" );
                _domain_temps.popBrace( ';' );
            }
            sd.outParamComma();
        }

        public void setRetExpr( String ret )
        {
            _ret_expr = ret;
        }

        public String getRetExpr()
        {
            return _ret_expr;
        }

        /**
         * The four units are opened in this order, fixing the textual order of their contents
         * ahead of any body code written next to u.
         */
        public void openLocalsUnit( Unit u )
        {
            _before_allocated_locals = u.openNestedUnit();
            _allocated_locals = u.openNestedUnit();
            _locals = u.openNestedUnit();
            _after_locals = u.openNestedUnit();
        }

        /**
         * Removes all four units from their parent, so none of their text appears in the output.
         */
        public void detachLocalsUnit()
        {
            _before_allocated_locals.detachFromParent();
            _allocated_locals.detachFromParent();
            _locals.detachFromParent();
            _after_locals.detachFromParent();
        }

        /**
         * Null bits are numbered by the locals unit. closeLocalsUnit sizes the _null array from
         * the same counter.
         */
        public int getNextLocalNullIndex()
        {
            return _locals.getNextNullIndex();
        }

        public String allocLocalVar(
                DomainUse type,
                String comment,
                int null_bit )
        {
            // Local UlValue declarations go into the second of the four units, above plain locals
            // declared with outLocalVar.
            return GenCursor.allocVarDecl(
                    _allocated_locals,
                    type,
                    comment,
                    null_bit );
        }

        public void initLocalVar( DomainUse type, String comment )
        {
        }

        /**
         * Does nothing and returns false.
         */
        public boolean initLocalVar(DomainUse type,
                                 String comment,
                                 int null_bit)
        {
            return false;
        }

        public void outLocalVar( String type_expr, String name )
        {
            _locals.outVarDecl( type_expr, name );
        }

        /**
         * Opens an empty unit at the current position of u and records it, marking a place just
         * before the function's return.
         */
        public void scheduleBeforeReturnOutput( Unit u )
        {
            Unit nested = u.openNestedUnit();
            _before_returns.addElement( nested );
        }

        public void closeLocalsUnit()
        {
            Unit u = _locals;

            // If any null bits were handed out, emits e.g. "boolean _null[] = new boolean[2];" at
            // the end of the locals unit.
            int bits = u.getNullIndex();

            if( bits != 0 )
            {
                u.outStr( "boolean " );
                u.outStr( "_null" );
                u.outChar( '[' );
                u.outChar( ']' );
                u.outStr( " = new boolean[" );
                u.outInt( bits );
                u.outChar( ']' );
                u.outEndStmt();
            }

            u.outNL();

            // Dropping the references means locals can be allocated only between openLocalsUnit
            // and this call.
            _locals = null;
            _after_locals = null;
            _before_allocated_locals = null;
            _allocated_locals = null;
            _before_returns.removeAllElements();
        }

        private String _ret_expr;

        private Unit _locals;
        private Unit _after_locals;
        private Unit _before_allocated_locals;
        private Unit _allocated_locals;
        private Vector _before_returns = new Vector();
    }

}
