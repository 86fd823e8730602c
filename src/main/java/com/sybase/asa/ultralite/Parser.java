/*
 * Turns a line-oriented text description into live objects by reflection. parse makes two passes.
 * The first tokenizes each line, creates an instance of the named class through its no-argument
 * constructor and records it under its name. The second converts each line's arguments and calls
 * parseInit, so arguments may name objects defined later in the file. Lookups share one map that
 * define can fill beforehand, and every reported failure becomes an IllegalArgumentException
 * carrying the line number.
 */
package com.sybase.asa.ultralite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Vector;

/**
 * Reads the description of a schema and of analysed statements: one object a line,
 * "name = Class arg arg ...", with "#" comments. An arg is an integer, true or false, a "text",
 * null, the name of an object defined anywhere in the file, or a typed array "Type[ a b ]".
 * Every object is created first; parseInit is then called in file order.
 */
public class Parser {

    /**
     * The base of every object read from the input.
     */
    public abstract static class ParsedObject {

        /**
         * Set by parse before parseInit runs, and shown by toString in dumps and messages.
         */
        String _parsed_name;

        public abstract void parseInit(Object[] args);

        public String toString() {
            return getClass().getSimpleName() + " " + _parsed_name;
        }
    }

    /**
     * Searched in this order, so a class name present in both packages resolves to the automata
     * one.
     */
    private static final String[] PACKAGES = {
        "com.sybase.asa.ultralite.automata.", "com.sybase.asa.ultralite.schema."
    };

    /**
     * Holds the objects created from the input and those added through define, keyed by name. A
     * name may appear only once across both.
     */
    private final HashMap<String, Object> _objects = new HashMap<String, Object>();
    private final Vector<String> _names = new Vector<String>();

    /**
     * Makes o known to the input under name, as "session" names the Analyzer.
     */
    public void define(String name, Object o) {
        _objects.put(name, o);
    }

    public Object get(String name) {
        return _objects.get(name);
    }

    /**
     * The names of the objects read, in file order.
     */
    public Vector<String> getNames() {
        return _names;
    }

    public void parse(Reader input) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        Vector<Vector<String>> lines = new Vector<Vector<String>>();
        Vector<Integer> numbers = new Vector<Integer>();
        String line;
        // Numbers count every physical line, including the skipped blank and comment-only lines,
        // so messages point at the file's own lines.
        for (int number = 1; (line = reader.readLine()) != null; number++) {
            Vector<String> tokens = tokenize(line, number);
            if (tokens.isEmpty()) {
                continue;
            }
            if (tokens.size() < 3 || !tokens.get(1).equals("=")) {
                throw error(number, "expected: name = Class arg ...");
            }
            String name = tokens.get(0);
            // Names added through define count too, so an input line cannot reuse one.
            if (_objects.containsKey(name)) {
                throw error(number, "name defined twice: " + name);
            }
            Object o;
            try {
                o = findClass(tokens.get(2), number).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw error(number, "cannot create " + tokens.get(2));
            }
            // Only ParsedObject subclasses can receive their arguments through parseInit, so any
            // other class is refused.
            if (!(o instanceof ParsedObject)) {
                throw error(number, tokens.get(2) + " is not read from the input");
            }
            ((ParsedObject) o)._parsed_name = name;
            _objects.put(name, o);
            _names.addElement(name);
            lines.addElement(tokens);
            numbers.addElement(number);
        }
        for (int i = 0; i < lines.size(); i++) {
            Vector<String> tokens = lines.get(i);
            int number = numbers.get(i);
            // Arguments start at token 3, after the name, = and the class. pos is a one-element
            // array so readArg can advance it through nested arrays.
            int[] pos = {3};
            Vector<Object> args = new Vector<Object>();
            while (pos[0] < tokens.size()) {
                args.addElement(readArg(tokens, pos, number));
            }
            try {
                ((ParsedObject) _objects.get(tokens.get(0))).parseInit(args.toArray());
            } catch (RuntimeException e) {
                throw error(number, "bad arguments for " + tokens.get(2) + ": " + e);
            }
        }
    }

    private Object readArg(Vector<String> tokens, int[] pos, int number) {
        // Tokens are classified in this order: quoted string, array opener, integer, boolean,
        // null, then object name. An object named true, null or 12 therefore cannot be referred
        // to.
        String t = tokens.get(pos[0]++);
        if (t.startsWith("\"")) {
            // The tokenizer keeps the opening quote as a marker, and it is stripped here. The
            // content may contain spaces.
            return t.substring(1);
        }
        if (t.endsWith("[")) {
            Vector<Object> elements = new Vector<Object>();
            while (true) {
                if (pos[0] >= tokens.size()) {
                    throw error(number, "missing ]");
                }
                if (tokens.get(pos[0]).equals("]")) {
                    pos[0]++;
                    break;
                }
                elements.addElement(readArg(tokens, pos, number));
            }
            // The component type comes from the text before the bracket; for example, Expr[ a b ]
            // gives an Expr[] of two elements. An element of another type raises
            // ArrayStoreException.
            Object array = Array.newInstance(findClass(t.substring(0, t.length() - 1), number),
                                             elements.size());
            try {
                return elements.toArray((Object[]) array);
            } catch (ArrayStoreException e) {
                throw error(number, "wrong element type in " + t + " ]");
            }
        }
        // Only an optional minus sign followed by decimal digits counts as an integer.
        // Integer.valueOf throws for values outside the int range.
        if (t.matches("-?[0-9]+")) {
            return Integer.valueOf(t);
        }
        if (t.equals("true") || t.equals("false")) {
            return Boolean.valueOf(t);
        }
        if (t.equals("null")) {
            return null;
        }
        if (!_objects.containsKey(t)) {
            throw error(number, "unknown name: " + t);
        }
        return _objects.get(t);
    }

    /**
     * Class names resolve in the automata and schema packages; nested ones are written
     * Outer.Inner.
     */
    private static Class<?> findClass(String name, int number) {
        for (String p : PACKAGES) {
            try {
                // Dots become $ so Outer.Inner finds the nested class by its binary name; for
                // example, Statement.HostVar becomes Statement$HostVar.
                return Class.forName(p + name.replace('.', '$'));
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw error(number, "unknown class: " + name);
    }

    /**
     * Splits a line into tokens; a quoted string becomes one token that keeps its opening quote.
     */
    private static Vector<String> tokenize(String line, int number) {
        Vector<String> tokens = new Vector<String>();
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#') {
                break;
            } else if (c == '"') {
                // The builder starts with a quote so readArg can tell a string token from a name,
                // even when the text looks like a number or a name.
                StringBuilder b = new StringBuilder("\"");
                for (i++;; i++) {
                    if (i >= n) {
                        throw error(number, "unterminated string");
                    }
                    c = line.charAt(i);
                    if (c == '"') {
                        break;
                    }
                    // A backslash takes the next character literally, so \" and \\ stay inside the
                    // string. A backslash at the end of the line is kept as it is.
                    if (c == '\\' && i + 1 < n) {
                        c = line.charAt(++i);
                    }
                    b.append(c);
                }
                // Skips the closing quote. No whitespace is needed after it, so "a"b yields two
                // tokens.
                i++;
                tokens.addElement(b.toString());
            } else {
                int start = i;
                // A bare token runs to the next whitespace, so a # or a quote inside it is part of
                // the token.
                while (i < n && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                tokens.addElement(line.substring(start, i));
            }
        }
        return tokens;
    }

    private static IllegalArgumentException error(int number, String message) {
        return new IllegalArgumentException("line " + number + ": " + message);
    }
}
