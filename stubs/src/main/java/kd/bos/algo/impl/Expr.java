// Stands in for the host platform's data-set engine (kd.bos.algo): the expression language of
// select / filter / addField / groupBy items.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and compiles the expressions the module hands to a DataSet, against a column index:
 * <pre>
 * item  := cond [[as] alias]
 * cond  := and ('or' and)*            and := cmp ('and' cmp)*
 * cmp   := '(' cond ')' | value [ ('=' | '!=') value | 'in' ( '(' [literal {, literal}] ')' | var ) ]
 * value := term ['*' term]
 * term  := literal | '-' number | null | column | 'case' 'when' cond 'then' value 'else' value 'end'
 * literal := number['L'] | 'str' | "str"
 * </pre>
 * Numbers are Long; {@code *} and case give BigDecimal, null when an operand is null. {@code =}
 * compares a number with a number or a numeric string by value, other values by string form; null
 * equals only null, so {@code x != null} is a not-null test.
 */
final class Expr {
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|\\d+L?|[A-Za-z_][\\w.]*|!=|[=(),*-]");

    /** A compiled expression, evaluated against one row's values. */
    interface Node {
        Object eval(Object[] row);
    }

    /** A compiled select item: its expression and output column name. */
    static final class Item {
        final Node node;
        final String name;

        Item(Node node, String name) {
            this.node = node;
            this.name = name;
        }
    }

    private final String src;
    private final List<String> tokens = new ArrayList<>();
    private final Map<String, Integer> index;
    private final Map<String, Object> params;
    private int at;

    private Expr(String src, Map<String, Integer> index, Map<String, Object> params) {
        this.src = src;
        this.index = index;
        this.params = params;
        Matcher m = TOKEN.matcher(src);
        for (int pos = 0; ; pos = m.end()) {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
            if (pos == src.length()) {
                break;
            }
            if (!m.region(pos, src.length()).lookingAt()) {
                throw error(src.substring(pos));
            }
            tokens.add(m.group());
        }
        tokens.add("");
    }

    /** Compiles a condition; {@code x in var} reads the collection {@code var} from params. */
    static Node condition(String text, Map<String, Integer> index, Map<String, Object> params) {
        Expr p = new Expr(text, index, params);
        Node n = p.or();
        p.expect("");
        return n;
    }

    /** Compiles {@code expr}, {@code expr alias} or {@code expr as alias}. */
    static Item item(String text, Map<String, Integer> index) {
        Expr p = new Expr(text, index, null);
        Node n = p.or();
        p.accept("as");
        String name = p.peek().isEmpty() ? text.trim() : p.next();
        p.expect("");
        return new Item(n, name);
    }

    // ---------------------------------------------------------------- values

    static BigDecimal toDecimal(Object v) {
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** Numeric view of a value, or null if it has none. */
    private static BigDecimal numeric(Object v) {
        try {
            return toDecimal(v instanceof Number ? v : v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numeric(a);
            BigDecimal y = numeric(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return a.toString().equals(b.toString());
    }

    private static String numberKey(BigDecimal d) {
        return "N:" + (d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString());
    }

    /** Key for grouping and joining: numbers of any type compare by value. */
    static Object normalizeKey(Object v) {
        return v instanceof Number ? numberKey(toDecimal(v)) : v;
    }

    // ---------------------------------------------------------------- parser

    private IllegalArgumentException error(String at) {
        return new IllegalArgumentException("cannot read '" + at + "' in expression: " + src);
    }

    private String peek() {
        return tokens.get(at);
    }

    private String next() {
        return tokens.get(at++);
    }

    private boolean accept(String token) {
        if (peek().equals(token)) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw error(peek());
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node l = left;
            Node r = and();
            left = row -> (Boolean) l.eval(row) || (Boolean) r.eval(row);
        }
        return left;
    }

    private Node and() {
        Node left = compare();
        while (accept("and")) {
            Node l = left;
            Node r = compare();
            left = row -> (Boolean) l.eval(row) && (Boolean) r.eval(row);
        }
        return left;
    }

    private Node compare() {
        if (accept("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        Node l = value();
        boolean equal = accept("=");
        if (equal || accept("!=")) {
            Node r = value();
            return row -> valuesEqual(l.eval(row), r.eval(row)) == equal;
        }
        return accept("in") ? in(l) : l;
    }

    /** Membership: a number matches by value and by its text, a text by itself and, if numeric, by value. */
    private Node in(Node left) {
        Collection<?> values;
        if (accept("(")) {
            List<Object> list = new ArrayList<>();
            if (!accept(")")) {
                do {
                    list.add(literal(next()));
                } while (accept(","));
                expect(")");
            }
            values = list;
        } else {
            values = (Collection<?>) params.get(next());
        }
        Set<String> keys = new HashSet<>();
        for (Object v : values) {
            if (v != null) {
                BigDecimal d = numeric(v);
                keys.add("S:" + v);
                if (d != null) {
                    keys.add(numberKey(d));
                }
            }
        }
        return row -> {
            Object x = left.eval(row);
            return x != null && keys.contains(x instanceof Number ? numberKey(toDecimal(x)) : "S:" + x);
        };
    }

    private Node value() {
        Node l = term();
        if (!accept("*")) {
            return l;
        }
        Node r = term();
        return row -> {
            BigDecimal a = toDecimal(l.eval(row));
            BigDecimal b = toDecimal(r.eval(row));
            return a == null || b == null ? null : a.multiply(b);
        };
    }

    private Node term() {
        String t = next();
        if (t.equals("case")) {
            expect("when");
            Node c = or();
            expect("then");
            Node a = value();
            expect("else");
            Node b = value();
            expect("end");
            return row -> toDecimal((Boolean) c.eval(row) ? a.eval(row) : b.eval(row));
        }
        Object v;
        if (t.equals("null")) {
            v = null;
        } else if (t.equals("-")) {
            v = -(Long) literal(next());
        } else {
            Integer col = index.get(t.toLowerCase(Locale.ROOT));
            if (col != null) {
                return row -> row[col];
            }
            v = literal(t);
        }
        return row -> v;
    }

    private Object literal(String t) {
        if (t.startsWith("'") || t.startsWith("\"")) {
            return t.substring(1, t.length() - 1);
        }
        if (!t.isEmpty() && Character.isDigit(t.charAt(0))) {
            return Long.valueOf(t.endsWith("L") ? t.substring(0, t.length() - 1) : t);
        }
        throw error(t);
    }
}
