/*
 * Collects generated source in trees of buffers, so a generator can reserve a place, keep writing
 * after it and fill that place later. A Unit keeps pending text in a builder. When a nested unit
 * is attached, that text first moves into the ordered parts list, so getText rebuilds everything
 * in writing order. Indentation comes from a depth counter applied at the start of each line, and
 * the brace, if and switch helpers keep that depth in step with the braces they write. A global
 * counter supplies unique numbers for names.
 */
package com.sybase.asa.ultralite;

import java.util.Vector;

/**
 * Buffers for generated text. A Unit holds text and nested units at the place they were opened,
 * so code can be added to an earlier place after later text is written.
 */
public class OutputSupport {

    /**
     * Marks the objects that write generated definitions.
     */
    public interface Defs {
    }

    /**
     * Shared by all units and never reset, so numbers stay distinct across the whole run. The
     * first call returns 1.
     */
    private static int _unique;

    /**
     * A new number each call, for names of generated variables.
     */
    public static int uniqueInt() {
        return ++_unique;
    }

    public static class Unit {

        private static final String INDENT = "    ";

        private final String _name;
        private Unit _parent;
        // String pieces and nested Units, in output order.
        private final Vector _parts = new Vector();
        private StringBuilder _text = new StringBuilder();
        private int _depth;
        /**
         * True at the start and after each newline, so the next character that is not a newline
         * first writes the indent.
         */
        private boolean _at_line_start = true;
        /**
         * Counter behind getNextNullIndex. It starts at 0 and only grows.
         */
        private int _null_index;

        /**
         * name is null for an orphan unit.
         */
        public Unit(String name) {
            _name = name;
        }

        public void outStr(String s) {
            for (int i = 0, n = s.length(); i < n; i++) {
                outChar(s.charAt(i));
            }
        }

        /**
         * Every line is indented by the depth in force when its first character is written.
         */
        public void outChar(char c) {
            // A newline never gets an indent, so blank lines stay empty.
            if (c == '\n') {
                _text.append(c);
                _at_line_start = true;
                return;
            }
            if (_at_line_start) {
                // At depth 2 a line starts with eight spaces. Changing the depth in the middle of
                // a line affects only later lines.
                for (int i = 0; i < _depth; i++) {
                    _text.append(INDENT);
                }
                _at_line_start = false;
            }
            _text.append(c);
        }

        public void outInt(int i) {
            outStr(Integer.toString(i));
        }

        public void outHex(int i) {
            outStr("0x" + Integer.toHexString(i));
        }

        public void outNL() {
            outChar('\n');
        }

        public void outLine(String s) {
            outStr(s);
            outNL();
        }

        public void outLine(char c) {
            outChar(c);
            outNL();
        }

        private void endOpenLine() {
            if (!_at_line_start) {
                outNL();
            }
        }

        public void pushBrace() {
            // Ends any partial line first so the brace always stands on a line of its own, then
            // indents what follows by one level.
            endOpenLine();
            outLine('{');
            _depth++;
        }

        public void popBrace() {
            endOpenLine();
            // The depth drops before the brace is written, so the closing brace lines up with its
            // opening one.
            _depth--;
            outLine('}');
        }

        /**
         * Ends the brace with c, as in "};".
         */
        public void popBrace(char c) {
            endOpenLine();
            _depth--;
            outStr("}");
            outLine(c);
        }

        public void pushDepth() {
            _depth++;
        }

        public void popDepth() {
            _depth--;
        }

        public void outParamBeg() {
            outStr("( ");
        }

        public void outParamComma() {
            outStr(", ");
        }

        public void outParamEnd() {
            outStr(" )");
        }

        public void outEndStmt() {
            outLine(';');
        }

        /**
         * The caller writes the condition between outIfBeg and outIfEnd.
         */
        public void outIfBeg() {
            outStr("if( ");
        }

        public void outIfEnd() {
            outStr(" )");
            pushBrace();
        }

        public void outElse() {
            popBrace();
            outLine("else");
            pushBrace();
        }

        public void outEndIf() {
            popBrace();
        }

        public void outSwitchBeg() {
            outStr("switch( ");
        }

        public void outSwitchEnd() {
            outStr(" )");
            pushBrace();
        }

        /**
         * Labels stand one level out from the statements they select.
         */
        public void outCaseLabel(int value) {
            // The depth is lowered only for the label line and then restored, so the statements
            // after it keep the indent of the switch body.
            endOpenLine();
            _depth--;
            outLine("case " + value + ":");
            _depth++;
        }

        public void outDefaultLabel() {
            endOpenLine();
            _depth--;
            outLine("default:");
            _depth++;
        }

        public void outEndSwitch() {
            popBrace();
        }

        public void outReturn(String value) {
            outStr("return " + value);
            outEndStmt();
        }

        public void outVarDecl(String type, String name) {
            outStr(type + " " + name);
            outEndStmt();
        }

        /**
         * null writes only the line end.
         */
        public void outCommentLine(String comment) {
            if (comment != null) {
                int len = _text.length();
                // A space separates a trailing comment from code already on the line, unless the
                // line ends in a space. None is added at line start or when the pending builder is
                // empty.
                if (!_at_line_start && len > 0 && _text.charAt(len - 1) != ' ') {
                    outChar(' ');
                }
                outStr("// " + comment);
            }
            outNL();
        }

        /**
         * Each entry is appended after a compare call that returns a byte. A byte is always >=
         * Byte.MIN_VALUE and never below it, so entries 1 and 8 give a fixed outcome.
         */
        private static final String[] COMPARISON_TESTS = {
            null, " >= Byte.MIN_VALUE", " == 0", " < 0", " > 0", " <= 0", " >= 0", " != 0",
            " < Byte.MIN_VALUE"
        };

        /**
         * The test on a compare call's result for an Expr.Comparison code. ALWAYS and NEVER give a
         * test that holds for every or for no byte result.
         */
        public void outComparison(int cmp) {
            outStr(COMPARISON_TESTS[cmp]);
        }

        /**
         * The generated test "fetching forward"; the fetch function's direction parameter is the one
         * that Query.genDirectionExpr names.
         */
        public void outDirForward() {
            outStr("( direction == UlDefn.UL_FORWARD )");
        }

        /**
         * Copies unit's text here, indented to this unit's depth; null writes nothing.
         */
        public void outUnit(Unit unit) {
            if (unit != null) {
                // The nested unit's text is replayed character by character, so each of its lines
                // gets this unit's indent added to its own.
                outStr(unit.getText());
            }
        }

        public void outObj(Object o) {
            outStr(String.valueOf(o));
        }

        public void outArray(String label, Object[] array) {
            outStr(label + "[");
            if (array != null) {
                for (int i = 0; i < array.length; i++) {
                    // Elements are joined with ", " through their string form. A null element
                    // prints as null.
                    outStr((i == 0 ? "" : ", ") + array[i]);
                }
            } else {
                outStr("null");
            }
            outLine("]");
        }

        private void flushText() {
            // Only a non-empty builder is moved to the parts list, and a fresh builder replaces it
            // so later writes land after that part.
            if (_text.length() > 0) {
                _parts.addElement(_text.toString());
                _text = new StringBuilder();
            }
        }

        /**
         * Opens a unit at the current place; text written here later follows it.
         */
        public Unit openNestedUnit() {
            // The new unit starts with this unit's depth and line state, so text written into it
            // continues the current line correctly.
            Unit u = new Unit(null);
            u.copyDepth(this);
            u._at_line_start = _at_line_start;
            attachAsNestedUnit(u);
            return u;
        }

        public void attachAsNestedUnit(Unit u) {
            // Pending text is flushed first, so it stays ahead of the attached unit in the output.
            flushText();
            u._parent = this;
            _parts.addElement(u);
        }

        /**
         * Removes this unit from its parent and returns the parent.
         */
        public Unit detachFromParent() {
            Unit parent = _parent;
            if (parent != null) {
                // removeElement drops the first part equal to this unit. The detached unit keeps
                // its text and can be attached elsewhere.
                parent._parts.removeElement(this);
                _parent = null;
            }
            return parent;
        }

        public void copyDepth(Unit u) {
            _depth = u._depth;
        }

        public int getNextNullIndex() {
            // Returns the current value and then increments it, so successive calls yield 0, 1, 2.
            return _null_index++;
        }

        /**
         * The number of null slots handed out by getNextNullIndex.
         */
        public int getNullIndex() {
            return _null_index;
        }

        /**
         * The whole text of this unit with its nested units in place.
         */
        public String getText() {
            StringBuilder b = new StringBuilder();
            appendText(b);
            return b.toString();
        }

        private void appendText(StringBuilder b) {
            // Parts come out in the order they were added, and text still in the builder comes
            // last, since it was written after every attached part.
            for (Object part : _parts) {
                if (part instanceof Unit) {
                    ((Unit) part).appendText(b);
                } else {
                    b.append((String) part);
                }
            }
            b.append(_text);
        }

        public String toString() {
            return getText();
        }
    }
}
