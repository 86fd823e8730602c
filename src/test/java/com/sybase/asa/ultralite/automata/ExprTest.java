/*
 * Generates expression code into one OutputSupport.Unit and compares the text exactly. setUp
 * parses table T with nullable x and non-nullable y, plus two uses of it, a and tmp. It also
 * builds two queries that share one Cursor whose code unit is _code: q searches a alone, and q_tmp
 * searches a and tmp. Op is a minimal operator built in the test, so genCode, null handling and
 * subexpression sharing run without parsing any expressions.
 */
package com.sybase.asa.ultralite.automata;

import static org.junit.Assert.assertEquals;

import com.sybase.asa.ultralite.OutputSupport;
import com.sybase.asa.ultralite.Parser;
import com.sybase.asa.ultralite.schema.Column;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Expression code, column references and comparison codes.
 */
public class ExprTest {

    /**
     * An operator over its arguments, written as the generator's callers would write one.
     */
    static class Op extends Expr {
        private final String _name;
        private final String _op;
        /**
         * With dom defined as 2 4 0, the generated calls use UlInteger and DOMAIN_INT_4.
         */
        private final DomainUse _dom;
        private final Expr[] _args;

        Op(String name, String op, DomainUse dom, boolean nullable, Expr... args) {
            _name = name;
            _op = op;
            _dom = dom;
            _args = args;
            // The nullable flag decides whether genCode wraps the operation in a null test that
            // sets name_null.
            initExpr(nullable, false, false);
        }

        public DomainUse getDomain() {
            return _dom;
        }

        public Expr getSubExp(int i) {
            return i < _args.length ? _args[i] : null;
        }

        /**
         * The null-indicator arguments are the subexpressions themselves, so every argument's null
         * flag is tested.
         */
        public Expr getNindArg(int i) {
            return getSubExp(i);
        }

        public void genReference(Query q) {
            q.getCode().outStr(_name);
        }

        public void genNullReference(Query q) {
            q.getCode().outStr(_name + "_null");
        }

        public void genNullSetResetCode(Query q, boolean set) {
            q.getCode().outLine(_name + "_null = " + set + ";");
        }

        public void genOperator(Query q) {
            // Only the first two arguments are passed on, so Op acts as a binary operator.
            genOperation(q, _op, _args[0], _args[1]);
        }

        /**
         * Op is never parsed, dumped or reinitialised, so these methods stay empty.
         */
        public void dump(OutputSupport.Unit unit, Vector visited) {
        }

        public void reInit() {
        }

        public void parseInit(Object[] args) {
        }
    }

    private Parser _p;
    private Query _q;
    private OutputSupport.Unit _code;

    @Before
    public void setUp() throws IOException {
        _p = new Parser();
        _p.define("session", new Analyzer());
        _p.parse(new StringReader("dom = DomainUse 2 4 0\ns = Schema session Table[ t ]\n"
                + "x = Column 1 \"x\" \"X\" dom true\ny = Column 2 \"y\" \"Y\" dom false\n"
                + "t = Table s \"T\" \"T\" Column[ x y ] Column[ x y ] Index[ ] ForeignKey[ ]\n"
                + "a = TableUse \"a\" t null false ColumnUse[ ]\ntmp = TableUse \"tmp\" t null false ColumnUse[ ]\n"
                + "q = Query only_a null Expr[ ]\nonly_a = Search TableUse[ a ]\n"
                + "q_tmp = Query with_tmp null Expr[ ]\nwith_tmp = Search TableUse[ a tmp ]\n"));
        Cursor c = new Cursor();
        _code = new OutputSupport.Unit((String) null);
        c._code = _code;
        _q = (Query)_p.get("q");
        // Both queries share the cursor, so text lands in _code whichever query is passed.
        _q.setCursor(c);
        ((Query)_p.get("q_tmp")).setCursor(c);
    }

    private ExprColumn column(String use, String col) {
        return new ExprColumn((TableUse)_p.get(use), (Column)_p.get(col));
    }

    private DomainUse dom() {
        return (DomainUse)_p.get("dom");
    }

    @Test
    public void operationTestsEveryNullableInputInOneIf() {
        new Op("r", "COPY", dom(), true, column("a", "x"), column("tmp", "x")).genCode(_q);
        // One if ORs the null flags of both nullable inputs. If either flag is set, the result is
        // null; otherwise r_null is cleared and both values go to UlInteger.copy.
        assertEquals("if( (a._row._column._null[T.x]) || (tmp._row._column._null[T.x])  )\n{\n    r_null = true;\n}\n"
                + "else\n{\n    r_null = false;\n    UlInteger.copy( DOMAIN_INT_4, r, a._row._column._value[T.x], "
                + "tmp._row._column._value[T.x] );\n}\n", _code.getText());
    }

    @Test
    public void nonNullableInputsNeedNoTest() {
        new Op("r", "CMP", dom(), false, column("a", "y"), column("tmp", "y")).genCode(_q);
        assertEquals("UlInteger.compare( DOMAIN_INT_4, r, a._row._column._value[T.y], tmp._row._column._value[T.y] );\n",
                     _code.getText());
    }

    @Test
    public void sharedSubexpressionIsEmittedOnce() {
        // The same Op object appears twice as an argument; its code is emitted once, and the
        // parent refers to it by the name s both times.
        Op shared = new Op("s", "COPY", dom(), false, column("a", "y"), column("a", "y"));
        new Op("r", "COPY", dom(), false, shared, shared).genCode(_q);
        assertEquals("UlInteger.copy( DOMAIN_INT_4, s, a._row._column._value[T.y], a._row._column._value[T.y] );\n"
                + "UlInteger.copy( DOMAIN_INT_4, r, s, s );\n", _code.getText());
    }

    @Test
    public void copyOfANullableSourceChecksTheTarget() {
        // The target y cannot be null, so a null source signals SQLE_COLUMN_CANNOT_BE_NULL instead
        // of copying.
        column("a", "y").genCopyToSelf(_q, column("a", "x"), Expr.CopyIntoUnit.SIGNAL_SQL_ERROR);
        // Kept so that the first copy's text can be cut off the unit, which accumulates.
        String into_not_null = _code.getText();
        assertEquals("if( (a._row._column._null[T.x])  )\n{\n    c.signalError( UlDefn.SQLE_COLUMN_CANNOT_BE_NULL );\n}\n"
                + "else\n{\n    UlInteger.copy( DOMAIN_INT_4, a._row._column._value[T.y], a._row._column._value[T.x] );\n}\n",
                into_not_null);
        // The nullable target takes the null flag over: the flag is set when the source is null,
        // and cleared before the copy otherwise.
        column("tmp", "x").genCopyToSelf(_q, column("a", "x"), Expr.CopyIntoUnit.SIGNAL_SQL_ERROR);
        assertEquals("if( (a._row._column._null[T.x])  )\n{\n    tmp._row._column._null[T.x] = true;\n}\n"
                + "else\n{\n    tmp._row._column._null[T.x] = false;\n"
                + "    UlInteger.copy( DOMAIN_INT_4, tmp._row._column._value[T.x], a._row._column._value[T.x] );\n}\n",
                _code.getText().substring(into_not_null.length()));
    }

    @Test
    public void macroCompareAppendsTheTestOfAKnownComparison() {
        // A known comparison appends its test against zero, " < 0" for CMP_LT, while CMP_UNKNOWN
        // leaves the bare compare call. Both calls pass this where operations pass a domain.
        Expr.genMacroCompare(_q, Expr.Comparison.CMP_LT, column("a", "y"), column("tmp", "y"));
        _code.outNL();
        Expr.genMacroCompare(_q, Expr.Comparison.CMP_UNKNOWN, column("a", "y"), column("tmp", "y"));
        assertEquals("UlInteger.compare( this, a._row._column._value[T.y], tmp._row._column._value[T.y] ) < 0\n"
                + "UlInteger.compare( this, a._row._column._value[T.y], tmp._row._column._value[T.y] )", _code.getText());
    }

    /**
     * A column connected to a temp-table column is read through it, unless the search embeds that
     * temp table.
     */
    @Test
    public void columnReferencesRouteThroughTheTempTable() {
        ExprColumn col = column("a", "x");
        // From here on, references to a.x go through tmp.x, except in queries whose search holds
        // tmp.
        col.connectTempTableColumn(column("tmp", "x"));
        col.genReference(_q);
        _code.outStr(" ");
        col.genNullReference(_q);
        _code.outNL();
        col.genNullSetResetCode(_q, true);
        Query q_tmp = (Query)_p.get("q_tmp");
        col.genReference(q_tmp);
        _code.outStr(" ");
        col.genNullReference(q_tmp);
        _code.outNL();
        col.genNullSetResetCode(q_tmp, false);
        // In q, whose search holds only a, the value, the null flag and the null assignment all go
        // to tmp; in q_tmp, which holds tmp, they go to a itself.
        assertEquals("tmp._row._column._value[T.x] (tmp._row._column._null[T.x])\ntmp._row._column._null[T.x] = true;\n"
                + "a._row._column._value[T.x] (a._row._column._null[T.x])\na._row._column._null[T.x] = false;\n",
                _code.getText());
    }

    @Test
    public void comparisonCodes() {
        // Several spellings share a code: "!=" and "<>" give 7, "!<" and ">=" give 6, and "!>" and
        // "<=" give 5. The empty string gives 8 and "==" gives 0.
        String[] spellings = {"", "=", "<>", "<", ">", "<=", ">=", "!=", "!<", "!>", "=="};
        int[] codes = {8, 2, 7, 3, 4, 5, 6, 7, 6, 5, 0};
        for (int i = 0; i < spellings.length; i++) {
            assertEquals(spellings[i], codes[i], Expr.Comparison.convertToIndex(spellings[i]));
        }
        // Negation pairs 1 with 8, 2 with 7, 3 with 6 and 4 with 5, and keeps 0. So "<" (3)
        // negates to 6, the code of ">=".
        int[] negated = {0, 8, 7, 6, 5, 4, 3, 2, 1};
        for (int cmp = 0; cmp <= 8; cmp++) {
            assertEquals(negated[cmp], Expr.Comparison.negateComparison(cmp));
        }
    }
}
