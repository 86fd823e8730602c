/*
 * Provides the abstract base for expression nodes that write generated code through the Query's
 * output unit. genCode drives emission. markUnvisited clears the per-pass marks, and genCommonSexp
 * walks the getSubExp children and emits any node reached twice first, as a shared subexpression.
 * emitCode then pre-calculates nullable arguments, builds one combined if over the argument null
 * indicators, and emits the operator in its else branch. The genOperation overloads write an
 * operator call that also maintains the result's null indicator, while genMacro writes the same
 * call shape with no null handling. Nullability and traversal marks live in the bit set _flag.
 */
package com.sybase.asa.ultralite.automata;

import com.sybase.asa.ultralite.Code;
import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.Parser;

import java.util.Vector;

abstract public class Expr extends Parser.ParsedObject {
    /**
     * Bit masks combined in _flag; initExpr sets only the three PROCESSING bits and clears every
     * other bit.
     */
    protected static final int F_NO_FLAG       = 0x0000;

    // For PROCESSING
    protected static final int F_OUTPUT_NULL   = 0x0001;
    /**
     * Set when the operator takes null indicators as input; it suppresses the null-indicator tests
     * in emitCode and makes genOperation pass each argument's indicator.
     */
    protected static final int F_INPUT_NULL    = 0x0002;
    protected static final int F_CAN_BE_NULL   = 0x0004;

    // Used during a single expression spit operation
    protected static final int F_VISITED       = 0x0008;
    /**
     * Set once a shared node's code has been emitted; later traversals and genCode skip the node
     * so its code is written only once.
     */
    protected static final int F_COMMON_SEXP   = 0x0010;

    /**
     * Debug marks recorded by the default genEstablishRefs and genOperator.
     */
    protected static final int F_DBG_ESTABED   = 0x0020;
    protected static final int F_DBG_OPERATOR  = 0x0040;
	
	/**
	 * Equals the highest flag bit defined in this class.
	 */
	protected static final int F_SUPER_MAX     = 0x0040;

    /**
     * Bit set built from the F_ masks; it holds both fixed nullability properties and per-pass
     * traversal marks.
     */
    protected int _flag;

	/**
	 * Comparison codes run from 0 to 8, and each code and its opposite sit symmetrically around
	 * the middle of the range.
	 */
	static public class Comparison {
		public static final int CMP_UNKNOWN  = 0;
		public static final int CMP_ALWAYS   = 1;
		public static final int CMP_EQ       = 2;
		public static final int CMP_LT       = 3;
		public static final int CMP_GT       = 4;
		public static final int CMP_LE       = 5;
		public static final int CMP_GE       = 6;
		public static final int CMP_NE       = 7;
		public static final int CMP_NEVER    = 8;

        /**
         * Maps a comparison to its logical opposite by reflecting it within the range; for example
         * CMP_LT (3) gives 9 - 3 = 6, which is CMP_GE, and CMP_ALWAYS (1) gives 8, which is
         * CMP_NEVER. CMP_UNKNOWN maps to itself.
         */
        static int negateComparison(int cmp) {
            if (cmp == CMP_UNKNOWN)
                return cmp;
            // opposite comparisons add up to CMP_ALWAYS + CMP_NEVER
            return (CMP_ALWAYS + CMP_NEVER) - cmp;
        }

		/**
		 * Translates an operator spelling into a comparison code. The empty string yields
		 * CMP_NEVER, the negated forms "!<" and "!>" map to GE and LE, and any unrecognised text
		 * yields CMP_UNKNOWN.
		 */
		static int convertToIndex(String cmp) {
			if (cmp.equals("")) 
				return CMP_NEVER;
            if(cmp.equals("=")) 
                return CMP_EQ;
            if(cmp.equals("<>")) 
                return CMP_NE;

            if(cmp.equals("<")) 
                return CMP_LT;
            if(cmp.equals(">")) 
                return CMP_GT;
            if(cmp.equals("<=")) 
                return CMP_LE;
            if(cmp.equals(">=")) 
                return CMP_GE;

            if(cmp.equals("!=")) 
                return CMP_NE;
            if(cmp.equals("!<")) 
                return CMP_GE;
            if(cmp.equals("!>")) 
                return CMP_LE;

            return CMP_UNKNOWN;
		}
	}

    static public class CopyIntoUnit {
        /**
         * A single unit created with null and filled by genCannotBeNull when the class is first
         * initialized; genCopyToSelf writes it where a null would reach a non-nullable target.
         */
        final static public OutputSupport.Unit SIGNAL_SQL_ERROR = new OutputSupport.Unit(null);
        static {
            Code.gen.genCannotBeNull(SIGNAL_SQL_ERROR);
        }
    }
    
	/**
	 * Domain of the value this node produces; it selects the operator variant and the domain
	 * reference in genOperationResult.
	 */
	abstract public DomainUse getDomain();
    
    public boolean isColumn() {
        return false;
    }

    public TableUse getRowIdTableUse() {
        return null;
    }
    
	/**
	 * Child at the given index, or null past the last one; genCommonSexp and markUnvisited iterate
	 * from 0 until null, so a leaf returns null at once.
	 */
	public Expr getSubExp(int index) {
        return null;
    }
    
    /**
     * Argument whose null indicator guards this operator, or null to end the list; the emitCode
     * helpers loop from index 0 until null.
     */
    public Expr getNindArg(int index) {
        return null;
    }
    
    abstract public void genNullReference(Query query);
    
    abstract public void genNullSetResetCode(Query query, boolean value);

    abstract public void genReference(Query query);

    /**
     * Copies src into this node without any null handling by writing the COPY macro.
     */
    public void genRawCopyToSelf(Query query, Expr src) {
        genMacro(query, "COPY", src);
    }
    
    /**
     * Copies src into this node while keeping null semantics. A source that is always null sets
     * this node's null indicator, or writes signalSQLErrInIf when this node cannot be null.
     * Otherwise the copy goes in the else branch of a null test on src when one is emitted, and if
     * there is no test a nullable target has its indicator reset to false.
     */
    public void genCopyToSelf(Query query, Expr src, OutputSupport.Unit signalSQLErrInIf) {
        boolean haveNullCheck;

        if (src.isAlwaysNull()) {
            // generate SQL error or cleanup, by itself
            //
            if (isNullable()) {
                genNullSetResetCode(query, true);
            } else {
                query.getCode().outUnit(signalSQLErrInIf);
            }
            return;
        } else {
            // generate optional SQL error string and copy conditionally based on non-null
            // or unconditionally.
            //
            haveNullCheck = genTestForNullInput(query, src, signalSQLErrInIf);            
        }
        
        genRawCopyToSelf(query, src);

        // An if was opened by genTestForNullInput, so the copy above sat in its else branch and
        // the statement must be closed here.
        if (haveNullCheck) {
            query.getCode().outEndIf();
        } else if (isNullable()) {
            genNullSetResetCode(query, false);
        }
    }

    public void genCopyToSelf(Query query, Expr src) {
        genCopyToSelf(query, src, null);
    }

    public void genQueryComputedColumnData(Cursor cursor, OutputSupport.Unit computedDataPointer) {
    }


    /**
     * Subclasses emit the operation itself here; emitCode calls this only after the null tests and
     * references are in place.
     */
    public void genOperator(Query query) {
        _flag |= F_DBG_OPERATOR;        
   	}

    /**
     * Subclasses emit the setup of references needed before the operator; emitCode calls this
     * after the null-indicator tests.
     */
    public void genEstablishRefs(Query query) {
        _flag |= F_DBG_ESTABED;
    }

    
    /**
     * Writes this node as an operator argument: its value reference and, when the operator takes
     * null input, a comma and its null indicator, or a literal false if this node cannot be null.
     */
    public final void genOperationParmResult(Query query, boolean isNullable) {
        OutputSupport.Unit code = query.getCode();
        genReference(query);
        if (isNullable) {
            code.outParamComma();
            if (isNullable()) {
                genNullReference(query);
            } else {
                Code.gen.genBoolVal(code, false);
            }
        }
    }
    
    /**
     * Opens the parameter list with the result domain and this node's reference; the caller
     * appends the arguments and must close the list with outParamEnd.
     */
    final public void genOperationResult(Query query) {
        OutputSupport.Unit code = query.getCode();
        DomainUse domain = getDomain();

        code.outParamBeg();
        Code.gen.outDomainRef(code, domain);
        code.outParamComma();
        genReference(query);
    }

   	/**
   	 * For a node that can produce null, resets the indicator to false and uses the operator call
   	 * as the condition of an if whose body sets the indicator to true; otherwise the call ends as
   	 * a plain statement.
   	 */
   	final public void genOperation(Query query, String operator) {
        OutputSupport.Unit code = query.getCode();
        boolean isNullable = producesNullResult();
        DomainUse domain = getDomain();
            
        if (isNullable) {
            genNullSetResetCode(query, false);
            code.outIfBeg();
        }
        Code.gen.genOperatorCode(code, operator, domain, domain, domain);
        genOperationResult(query);
        code.outParamEnd();
        if (isNullable) {
            code.outIfEnd();
            genNullSetResetCode(query, true);
            code.outEndIf();
        } else
            code.outEndStmt();
    }

   	final public void genOperation(Query query, String operator, Expr arg0) {
        OutputSupport.Unit code = query.getCode();
        boolean isNullable = producesNullResult();
        DomainUse domain = getDomain();
            
        if (isNullable) {
            genNullSetResetCode(query, false);
            code.outIfBeg();
        }
        
        // Casts are written by genCastResult rather than by the generic operator call; the closing
        // parenthesis and null handling below still apply.
        if (operator.equals("cast"))
        {
            Code.gen.genCastResult(this, query, arg0);
        }
        else
        {
            Code.gen.genOperatorCode(code, operator, domain, arg0.getDomain(), arg0.getDomain());
            genOperationResult(query);
            code.outParamComma();
            // Arguments carry their null indicators only when this operator accepts null input.
            boolean hasNullFlag = ((_flag & F_INPUT_NULL) != 0);
            arg0.genOperationParmResult(query, hasNullFlag);
        }
        code.outParamEnd();
        if (isNullable) {
            code.outIfEnd();
            genNullSetResetCode(query, true);
            code.outEndIf();
        } else
            code.outEndStmt();
    }

   	final public void genOperation(Query query, String operator, Expr arg0, Expr arg1) {
        OutputSupport.Unit code = query.getCode();
        boolean isNullable = producesNullResult();
        DomainUse domain = getDomain();
            
        if (isNullable) {
            genNullSetResetCode(query, false);
            code.outIfBeg();
        }
        
        Code.gen.genOperatorCode(code, operator, domain, arg0.getDomain(), arg1.getDomain());
        genOperationResult(query);
        code.outParamComma();
        boolean hasNullFlag = ((_flag & F_INPUT_NULL) != 0);
        arg0.genOperationParmResult(query, hasNullFlag);
        code.outParamComma();
        arg1.genOperationParmResult(query, hasNullFlag);
        code.outParamEnd();
        if (isNullable) {
            code.outIfEnd();
            genNullSetResetCode(query, true);
            code.outEndIf();
        } else
            code.outEndStmt();
    }
    
    /**
     * Only the result domain and the first two argument domains choose the operator variant; the
     * third argument is passed but not part of that selection.
     */
    public final void genOperation(Query query, String operator, Expr arg0, Expr arg1, Expr arg2) {
        OutputSupport.Unit code = query.getCode();
        boolean isNullable = producesNullResult();
        DomainUse domain = getDomain();
            
        if (isNullable) {
            genNullSetResetCode(query, false);
            code.outIfBeg();
        }
        
        Code.gen.genOperatorCode(code, operator, domain, arg0.getDomain(), arg1.getDomain());
        genOperationResult(query);
        code.outParamComma();
        boolean hasNullFlag = ((_flag & F_INPUT_NULL) != 0);
        arg0.genOperationParmResult(query, hasNullFlag);
        code.outParamComma();
        arg1.genOperationParmResult(query, hasNullFlag);
        code.outParamComma();
        arg2.genOperationParmResult(query, hasNullFlag);
        code.outParamEnd();
        if (isNullable) {
            code.outIfEnd();
            genNullSetResetCode(query, true);
            code.outEndIf();
        } else
            code.outEndStmt();
    }
    
   	final public void genOperation(Query query, String operator, Expr arg0, Expr arg1, Expr arg2, Expr arg3) {
        OutputSupport.Unit code = query.getCode();
        boolean isNullable = producesNullResult();
        DomainUse domain = getDomain();
            
        if (isNullable) {
            genNullSetResetCode(query, false);
            code.outIfBeg();
        }
        
        // As with the three-argument form, only the first two argument domains go into operator
        // selection.
        Code.gen.genOperatorCode(code, operator, domain, arg0.getDomain(), arg1.getDomain());
        genOperationResult(query);
        code.outParamComma();
        boolean hasNullFlag = ((_flag & F_INPUT_NULL) != 0);
        arg0.genOperationParmResult(query, hasNullFlag);
        code.outParamComma();
        arg1.genOperationParmResult(query, hasNullFlag);
        code.outParamComma();
        arg2.genOperationParmResult(query, hasNullFlag);
        code.outParamComma();
        arg3.genOperationParmResult(query, hasNullFlag);
        code.outParamEnd();
        if (isNullable) {
            code.outIfEnd();
            genNullSetResetCode(query, true);
            code.outEndIf();
        } else
            code.outEndStmt();
   	}
    
    /**
     * Writes the same call shape as genOperation but always as a plain statement, passing argument
     * references without null indicators.
     */
    public void genMacro(Query query, String operator) {
        OutputSupport.Unit code = query.getCode();
        DomainUse domain = getDomain();
        Code.gen.genOperatorCode(code, operator, domain, domain, domain);
        genOperationResult(query);
        code.outParamEnd();
        code.outEndStmt();
    }
    
    public void genMacro(Query query, String operator, Expr arg0) {
        OutputSupport.Unit code = query.getCode();
        DomainUse domain = getDomain();
        Code.gen.genOperatorCode(code, operator, domain, arg0.getDomain(), arg0.getDomain());
        genOperationResult(query);
        code.outParamComma();
        arg0.genReference(query);
        code.outParamEnd();
        code.outEndStmt();
    }
    
    public void genMacro(Query query, String operator, Expr arg0, Expr arg1) {
        OutputSupport.Unit code = query.getCode();
        DomainUse domain = getDomain();
        Code.gen.genOperatorCode(code, operator, domain, arg0.getDomain(), arg1.getDomain());
        genOperationResult(query);
        code.outParamComma();
        arg0.genReference(query);
        code.outParamComma();
        arg1.genReference(query);
        code.outParamEnd();
        code.outEndStmt();
    }
    public void genMacro(Query query, String operator, Expr arg0, Expr arg1, Expr arg2) {
        OutputSupport.Unit code = query.getCode();
        DomainUse domain = getDomain();
        Code.gen.genOperatorCode(code, operator, domain, arg0.getDomain(), arg1.getDomain());
        genOperationResult(query);
        code.outParamComma();
        arg0.genReference(query);
        code.outParamComma();
        arg1.genReference(query);
        code.outParamComma();
        arg2.genReference(query);
        code.outParamEnd();
        code.outEndStmt();
    }
    
    /**
     * The comparison operator is appended after the generated compare call only when the
     * comparison is known.
     */
    public static void genMacroCompare(Query query, int cmp, Expr arg0, Expr arg1) {
        Code.gen.genMacroCompare(query, cmp, arg0, arg1);
		if (cmp != Comparison.CMP_UNKNOWN)
        	query.getCode().outComparison(cmp);
    }

    public void connectTempTableColumn(ExprColumn tempCol) {
    }

    /**
     * Evaluates this expression and then copies its result, with null handling, into the temporary
     * table column.
     */
    public void genTempTableInit(Query query, Expr destinationColumn) {
        genCode(query);
        destinationColumn.genCopyToSelf(query, this);
    }
    
    public void genTempTableAggregate(Query query, Expr destinationColumn) {
    }

    /**
     * Emits a null test on this node alone. It returns true only if an if condition was written
     * and closed, in which case the caller must emit the branches and outEndIf.
     */
    protected boolean genIfForNullInput(Query query) {
        boolean hasNullCheck = genIfTestForNull(query, false);
        if (hasNullCheck) {
            query.getCode().outIfEnd();
        }
        return hasNullCheck;
    }
    
    static protected boolean genIfForNullInput(Query query, Expr arg0) {
        boolean hasNullCheck = arg0.genIfTestForNull(query, false);
        if (hasNullCheck) {
            query.getCode().outIfEnd();
        }
        return hasNullCheck;
    }

    /**
     * The second test is passed the first result, so a second nullable argument is joined with "||
     * " rather than opening a new if.
     */
    static protected boolean genIfForNullInput(Query query, Expr arg0, Expr arg1) {
        boolean hasNullCheck;
        hasNullCheck = arg0.genIfTestForNull(query, false);
        hasNullCheck |= arg1.genIfTestForNull(query, hasNullCheck);
        if (hasNullCheck) {
            query.getCode().outIfEnd();
        }
        return hasNullCheck;
    }

    /**
     * Chains the tests of all arguments into one condition. For args a (not nullable), b and c
     * (nullable): a returns false, b opens the if and writes its indicator, and c appends "|| "
     * with its own indicator; then the condition is closed once.
     */
    static protected boolean genIfForNullInput(Query query, Expr[] args) {
        boolean result = false;
        for (int i = 0, end = args.length; i < end; ++i) {
            result |= args[i].genIfTestForNull(query, result);
        }
        if (result) {
            query.getCode().outIfEnd();
        }
        return result;
    }
    
    /**
     * Writes this node's null indicator as part of an if condition, opening the if for the first
     * test and prefixing "|| " for later ones. A node that cannot be null writes nothing and
     * passes isSubsequent through, so the chained state is kept.
     */
    protected boolean genIfTestForNull(Query query, boolean isSubsequent) {
        if (isNullable()) {
            OutputSupport.Unit code = query.getCode();
            if (isSubsequent)
                code.outStr("|| ");
            else
                code.outIfBeg();
            genTestNullIndicator(query);
            return true;
        }
        return isSubsequent;
    }
    
    /**
     * Tests only the operand's own null indicator. When it can be null, the then-branch either
     * sets this node's indicator to true and the else-branch resets it, or writes the SQL error
     * unit for a non-nullable target. The caller places the copy after this and closes the if.
     */
    protected boolean genTestForNullInput(Query query, Expr operand, OutputSupport.Unit signalSQLErrInIf) {
        // call back to see if any operand is nullable
        //
        boolean nullableOperands = operand.genIfForNullInput(query);
        
        if (nullableOperands) {
            OutputSupport.Unit code = query.getCode();
            if (isNullable()) {
                genNullSetResetCode(query, true);
                code.outElse();
                genNullSetResetCode(query, false);
            } else {
                // OUCH - this IS NOT NULLABLE
                code.outUnit(signalSQLErrInIf);
                code.outElse();
            }
            return true;
        } else {
            return false;
        }
    }

    protected void genTestNullIndicator(Query query) {
        OutputSupport.Unit code = query.getCode();
        genNullReference(query);
        code.outChar(' ');
    }
    
	/**
	 * True when this node has a null indicator that may be set at run time.
	 */
	public boolean isNullable() {
        return ((_flag & F_CAN_BE_NULL) != 0);
    }
    
	public final boolean handlesNullInput() {
        return ((_flag & F_INPUT_NULL) != 0);
    }
    
	public boolean isAlwaysNull() {
        return false;
    }
    
    public boolean isConstant() {
        return false;
    }
    
    public void setTempLocation(boolean isTempTable) {
    }

    
    public boolean optNindOperator() {
       return false;
    }

    /**
     * By default a node that cannot be null may be folded into its parent's null-indicator
     * handling, so the tests move to its own arguments.
     */
    public boolean optNindOperand() {
        return (! isNullable());
    }
    
    public boolean producesNullResult() {
        return ((_flag & F_OUTPUT_NULL) != 0);
    }
        
    protected void verifyTreeGen() {
    }
    
    abstract public void dump(OutputSupport.Unit unit, Vector subexpr);
        
    /**
     * Replaces the whole flag word, so any visited, shared or debug marks from an earlier pass are
     * cleared.
     */
    protected void initExpr(boolean canBeNull, boolean acceptsNull, boolean producesNull) {
        int flag = F_NO_FLAG;

        if (canBeNull) {
            flag |= F_CAN_BE_NULL;
        }
        if (acceptsNull) {
            flag |= F_INPUT_NULL;
        }
        if (producesNull) {
            flag |= F_OUTPUT_NULL;
        }
        _flag = flag;
    }
    
    abstract public void reInit();

    /**
     * Runs before the null tests so that the indicators they read exist. A nullable argument that
     * cannot be folded is generated fully here. A foldable argument is recursed into, and its
     * references are established here. Non-nullable, non-foldable arguments are left to
     * genOptOperations, and shared subexpressions are skipped because their code was already
     * emitted.
     */
    private void genPreCalculate(Query query, boolean optNindOperator) {
        if ((_flag & F_COMMON_SEXP) != 0) 
            return;

        for (int i = 0; ; ++i) {
            Expr arg = getNindArg(i);
            if (arg == null) {
                break; 
            }
            
            if ((arg._flag & F_COMMON_SEXP) != 0) {
                continue;
            }
            boolean subOptNindOperator = optNindOperator && arg.optNindOperand();
            
            if (subOptNindOperator) {
                arg.genPreCalculate(query, subOptNindOperator);
            } else {
                if (arg.isNullable() && (arg._flag & F_COMMON_SEXP) == 0) {
                    arg.markUnvisited();
                    arg.genCommonSexp(query);
                    arg.emitCode(query);
                }
                // Skips genEstablishRefs, which applies only to folded arguments.
                continue;
            }

            arg.genEstablishRefs(query);
        }
    }

    /**
     * Appends null-indicator tests to the combined if condition and returns whether a condition is
     * open. A folded argument contributes the tests of its own arguments instead of its own, while
     * unfoldable or shared arguments are tested directly. An operator that accepts null input adds
     * no tests.
     */
    private boolean genNullIndTests(Query query, boolean optNindOperator, boolean haveNullCheck) {
        if ((_flag & F_INPUT_NULL) != 0) 
            return haveNullCheck;
        for (int i = 0; ; ++i) {
            Expr arg = getNindArg(i);
            if (arg == null) {
                break;
            }
            boolean subOptNindOperator = arg.optNindOperand();
            
            if (! optNindOperator || ! subOptNindOperator || (arg._flag & F_COMMON_SEXP) != 0) {
                haveNullCheck = arg.genIfTestForNull(query, haveNullCheck);
                continue;
            }
            
            haveNullCheck = arg.genNullIndTests(query, true, haveNullCheck);
        }
        return haveNullCheck;
    }


    /**
     * Emits the operations that run once the null tests pass. Folded arguments have their own
     * argument operations emitted first and then their operator. Unfolded non-nullable arguments
     * are generated fully here. Nullable ones are skipped because genPreCalculate already produced
     * them.
     */
    private void genOptOperations(Query query, boolean optNindOperator) {
        for (int i = 0; ; ++i) {
            Expr arg = getNindArg(i);
            if (arg == null) {
                break; 
            }
            
            if ((arg._flag & F_COMMON_SEXP) != 0) {
                continue;
            }
            boolean subOptNindOperator = optNindOperator && arg.optNindOperand();
            
            if (subOptNindOperator) {
                arg.genOptOperations(query, subOptNindOperator);
            } else {
                if (arg.isNullable() || (arg._flag & F_COMMON_SEXP) != 0) {
                    continue;
                }
                arg.markUnvisited();
                arg.genCommonSexp(query);
                arg.emitCode(query);
                continue;
            }

            arg.genOperator(query); 
        }
    }

    /**
     * Emits one node in a fixed order: pre-calculation, null tests, references, then operations.
     * The order matters because the tests read indicators that the pre-calculation produced. When
     * any test was written, its then-branch sets this node's null indicator (if nullable) and the
     * operations go in the else branch, so they run only when every tested input is non-null.
     */
    private final void emitCode(Query query) {
        boolean optNindOperator = optNindOperator();
        boolean haveOperationIfStmt = false;
        
        genPreCalculate(query, optNindOperator);
    
        if ((_flag & F_INPUT_NULL) == 0) {
            haveOperationIfStmt = genNullIndTests(query, optNindOperator, haveOperationIfStmt);
        }
    
        genEstablishRefs(query);
    
        OutputSupport.Unit code = query.getCode();
        boolean isNullable = isNullable();
    
        if (haveOperationIfStmt) {
            code.outIfEnd();
            if (isNullable) {
                genNullSetResetCode(query, true);
                code.outElse();
                genNullSetResetCode(query, false);
            } else {
                code.outElse();
            }
        }
        
        if (haveOperationIfStmt) {
            genOptOperations(query, optNindOperator);
            genOperator(query);
            code.outEndIf();
        } else {
            genOptOperations(query, optNindOperator);
            genOperator(query);
        }
    }

    /**
     * Walks the tree depth-first. A node reached for the second time in a pass is shared, so its
     * code is emitted at once and it is marked F_COMMON_SEXP, and later visits and parents use the
     * stored result. Children are walked only on the first visit.
     */
    private final void genCommonSexp(Query query) {
        if ((_flag & F_COMMON_SEXP) != 0) {
            return; 
        }
        if ((_flag & F_VISITED) != 0) {
            emitCode(query);
            _flag |= F_COMMON_SEXP;
            return;
        }
        
        _flag |= F_VISITED;
        for (int i = 0; ; ++i) {
            Expr sub = getSubExp(i);
            if (sub == null) {
                break;
            }
            sub.genCommonSexp(query);
        }

    }
        

    /**
     * Clears the visited and shared marks across the whole subtree so a new pass can detect
     * sharing afresh.
     */
    private final void markUnvisited() {
        _flag &= ~(F_VISITED | F_COMMON_SEXP);
        for (int i = 0; ; ++i) {
            Expr sub = getSubExp(i);
            if (sub == null) {
                break;
            }
            sub.markUnvisited();
        }
    }
        
    /**
     * Entry point for emitting a tree: it does nothing when this node was already emitted as
     * shared. Otherwise it resets the marks, emits shared subexpressions first, then emits this
     * node.
     */
    public final void genCode(Query query) {
        if ((_flag & F_COMMON_SEXP) != 0) { 
            return;
        }

        markUnvisited();
        genCommonSexp(query);
        emitCode(query);
    }
	static final Expr[] zeroLengthArray = new Expr[0];
}
