/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.standin;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Element;

/**
 * Runs a query over the objects of one object store. The forms understood:
 * SELECT * | [alias.]col [[AS] name], ... FROM Class [alias] [WITH EXCLUDESUBCLASSES | INCLUDESUBCLASSES]
 * [INNER | LEFT [OUTER] JOIN Class alias ON a.col = b.col]... [WHERE condition] [ORDER BY col [ASC | DESC], ...]
 * [OPTIONS(...)], where a condition combines with AND, OR, NOT and parentheses the tests
 * x = y (also <>, !=, <, >, <=, >=), x IS [NOT] NULL, x [NOT] LIKE 'pattern', x [NOT] IN (y, ...),
 * IsClass(alias, Class) and IsOfClass(alias, Class); values are 'text', numbers, TRUE, FALSE, {GUID},
 * Object('{GUID}') and columns. Names in [brackets] or bare; This is the object itself.
 */
public final class Query {
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(?:('(?:[^']|'')*')|\\[([^\\]]*)\\]|(\\{[0-9A-Fa-f-]+\\})|(-?\\d+(?:\\.\\d+)?)|(<>|!=|<=|>=|[=<>(),.*])|([A-Za-z_#][A-Za-z0-9_#]*))");
    private static final String KEYWORDS = " FROM WHERE ORDER OPTIONS INNER LEFT JOIN WITH ON AND OR NOT AS ";

    private final List<String> tokens = new ArrayList<String>();
    private int pos;
    private final Obj store;
    private final List<String[]> select = new ArrayList<String[]>();
    private final Map<String, String> sources = new LinkedHashMap<String, String>();
    private final List<Object[]> orders = new ArrayList<Object[]>();
    private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    private String first;

    private Query(ObjectStore os, String sql) {
        store = Obj.of(os);
        Matcher m = TOKEN.matcher(sql);
        int at = 0;
        while (m.find(at) && m.start() == at && m.end() > at) {
            for (int g = 1; g <= 6; g++) {
                if (m.group(g) != null) {
                    tokens.add(g == 2 ? "[" + m.group(g) : m.group(g));
                }
            }
            at = m.end();
        }
        if (!sql.substring(at).trim().isEmpty()) {
            throw bad("cannot read '" + sql.substring(at) + "'");
        }
        run();
    }

    public static IndependentObjectSet objects(ObjectStore os, String sql, Integer pageSize) {
        Query q = new Query(os, sql);
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> row : q.rows) {
            out.add(row.get(q.first));
        }
        return (IndependentObjectSet) Lists.of(IndependentObjectSet.class, out, pageSize == null ? 0 : pageSize);
    }

    public static RepositoryRowSet rows(ObjectStore os, String sql) {
        Query q = new Query(os, sql);
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> row : q.rows) {
            Obj r = new Obj("RepositoryRow", q.store.file, q.store.id(), Obj.COMPUTED);
            if (q.select.isEmpty()) {
                r.props.values.putAll(Obj.of(row.get(q.first)).props.values);
            }
            for (String[] item : q.select) {
                r.props.values.put(item[2], q.column(row, item[0], item[1]));
            }
            out.add(r.proxy());
        }
        return (RepositoryRowSet) Lists.of(RepositoryRowSet.class, out, 0);
    }

    private EngineRuntimeException bad(String why) {
        return new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, "Query not understood: " + why);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw bad("unexpected end");
        }
        return tokens.get(pos++);
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw bad("expected " + word + " at '" + peek() + "'");
        }
    }

    private static String name(String token) {
        return token.startsWith("[") ? token.substring(1) : token;
    }

    private boolean isName() {
        String t = peek();
        return t.startsWith("[") || t.matches("[A-Za-z_#].*") && !KEYWORDS.contains(" " + t.toUpperCase() + " ");
    }

    /** [alias.]name as {alias or null, name}. */
    private String[] colref() {
        String a = name(next());
        if (accept(".")) {
            return new String[] {a, name(next())};
        }
        return new String[] {null, a};
    }

    private void run() {
        expect("SELECT");
        if (!accept("*")) {
            do {
                String[] c = colref();
                accept("AS");
                String out = isName() ? name(next()) : c[1];
                select.add(new String[] {c[0], c[1], out});
            } while (accept(","));
        }
        expect("FROM");
        first = source();
        for (Object o : scan(sources.get(first))) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put(first, o);
            rows.add(row);
        }
        while (peek().equalsIgnoreCase("INNER") || peek().equalsIgnoreCase("LEFT") || peek().equalsIgnoreCase("JOIN")) {
            boolean left = accept("LEFT");
            accept("INNER");
            accept("OUTER");
            expect("JOIN");
            String alias = source();
            expect("ON");
            String[] a = colref();
            expect("=");
            String[] b = colref();
            List<Object> candidates = scan(sources.get(alias));
            List<Map<String, Object>> joined = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> row : rows) {
                boolean matched = false;
                for (Object c : candidates) {
                    Map<String, Object> r = new LinkedHashMap<String, Object>(row);
                    r.put(alias, c);
                    if (same(column(r, a[0], a[1]), column(r, b[0], b[1]))) {
                        joined.add(r);
                        matched = true;
                    }
                }
                if (!matched && left) {
                    Map<String, Object> r = new LinkedHashMap<String, Object>(row);
                    r.put(alias, null);
                    joined.add(r);
                }
            }
            rows = joined;
        }
        if (accept("WHERE")) {
            int start = pos;
            List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> row : rows) {
                pos = start;
                if (or(row)) {
                    kept.add(row);
                }
            }
            if (rows.isEmpty()) {
                or(new LinkedHashMap<String, Object>());
            }
            rows = kept;
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                String[] c = colref();
                boolean desc = accept("DESC");
                accept("ASC");
                orders.add(new Object[] {c, desc});
            } while (accept(","));
            rows.sort(new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> x, Map<String, Object> y) {
                    for (Object[] o : orders) {
                        String[] c = (String[]) o[0];
                        int r = order(column(x, c[0], c[1]), column(y, c[0], c[1]));
                        if (r != 0) {
                            return (Boolean) o[1] ? -r : r;
                        }
                    }
                    return 0;
                }
            });
        }
        if (accept("OPTIONS")) {
            while (pos < tokens.size() && !next().equals(")")) {
                // options (e.g. TIMELIMIT) do not change the result here
            }
        }
        if (pos < tokens.size()) {
            throw bad("unexpected '" + peek() + "'");
        }
    }

    /** Class [alias] [WITH ...SUBCLASSES]: records "Class" or "=Class" (no subclasses) under the alias. */
    private String source() {
        String cls = name(next());
        String alias = isName() ? name(next()) : cls;
        boolean exact = false;
        if (accept("WITH")) {
            exact = next().equalsIgnoreCase("EXCLUDESUBCLASSES");
        }
        sources.put(alias, (exact ? "=" : "") + cls);
        return alias;
    }

    /** The objects of the store of that class ("=Class": not its subclasses). */
    private List<Object> scan(String cls) {
        boolean exact = cls.startsWith("=");
        String c = exact ? cls.substring(1) : cls;
        Element os = store.file.element(store.id());
        boolean known = false;
        List<Object> out = new ArrayList<Object>();
        for (Element e : DomainFile.objectElements(os)) {
            String ec = DomainFile.classOf(e);
            if (ec.endsWith("ClassDefinition") && c.equalsIgnoreCase(String.valueOf(Obj.of(Obj.load(store.file, e)).props.values.get("SymbolicName")))) {
                known = true;
            }
            if (exact ? ec.equalsIgnoreCase(c) : Obj.isA(store.file, store.id(), ec, c)) {
                out.add(Obj.load(store.file, e));
            }
        }
        if (!known && out.isEmpty() && !Obj.apiClass(c)) {
            throw new EngineRuntimeException(ExceptionCode.E_CLASS_NOT_SEARCHABLE, c);
        }
        return out;
    }

    Object column(Map<String, Object> row, String alias, String col) {
        Object o = alias != null ? row.get(alias) : row.get(first);
        if (alias == null && o != null && !Obj.of(o).props.isPropertyPresent(col) && !col.equalsIgnoreCase("This") && !col.equalsIgnoreCase("ClassDescription")) {
            for (Object other : row.values()) {
                if (other != null && Obj.of(other).props.isPropertyPresent(col)) {
                    o = other;
                }
            }
        }
        if (o == null) {
            return null;
        }
        Obj h = Obj.of(o);
        if (col.equalsIgnoreCase("This")) {
            return o;
        }
        if (col.equalsIgnoreCase("ClassDescription")) {
            return h.className;
        }
        return h.props.isPropertyPresent(col) ? h.props.values.get(h.props.find(col).getPropertyName()) : null;
    }

    // ---- conditions ----

    private boolean or(Map<String, Object> row) {
        boolean r = and(row);
        while (accept("OR")) {
            r = and(row) | r;
        }
        return r;
    }

    private boolean and(Map<String, Object> row) {
        boolean r = not(row);
        while (accept("AND")) {
            r = not(row) & r;
        }
        return r;
    }

    private boolean not(Map<String, Object> row) {
        if (accept("NOT")) {
            return !not(row);
        }
        if (accept("(")) {
            boolean r = or(row);
            expect(")");
            return r;
        }
        if (peek().equalsIgnoreCase("IsClass") || peek().equalsIgnoreCase("IsOfClass")) {
            boolean exact = next().equalsIgnoreCase("IsClass");
            expect("(");
            Object o = row.get(name(next()));
            expect(",");
            String cls = name(next());
            expect(")");
            return o != null && (exact ? Obj.of(o).className.equalsIgnoreCase(cls) : Obj.isA(store.file, store.id(), Obj.of(o).className, cls));
        }
        Object a = operand(row);
        boolean neg = accept("NOT");
        if (accept("IS")) {
            boolean isNot = accept("NOT");
            expect("NULL");
            return (a == null) != isNot;
        }
        if (accept("LIKE")) {
            String p = String.valueOf(operand(row)).replaceAll("[\\\\.\\[\\]{}()*+?^$|]", "\\\\$0").replace("%", ".*").replace("_", ".");
            return neg != (a != null && Pattern.compile(p, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(a.toString()).matches());
        }
        if (accept("IN")) {
            expect("(");
            boolean in = false;
            do {
                in |= same(a, operand(row));
            } while (accept(","));
            expect(")");
            return neg != in;
        }
        String op = next();
        Object b = operand(row);
        if (a == null || b == null) {
            return false;
        }
        int c = op.equals("=") || op.equals("<>") || op.equals("!=") ? (same(a, b) ? 0 : 1) : order(a, b);
        switch (op) {
            case "=":
                return c == 0;
            case "<>":
            case "!=":
                return c != 0;
            case "<":
                return c < 0;
            case ">":
                return c > 0;
            case "<=":
                return c <= 0;
            case ">=":
                return c >= 0;
            default:
                throw bad("unknown operator " + op);
        }
    }

    private Object operand(Map<String, Object> row) {
        String t = peek();
        if (t.startsWith("'")) {
            pos++;
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (t.startsWith("{")) {
            pos++;
            return new Id(t);
        }
        if (t.matches("-?\\d.*")) {
            pos++;
            return Double.valueOf(t);
        }
        if (accept("TRUE") || accept("FALSE")) {
            return Boolean.valueOf(tokens.get(pos - 1));
        }
        if (accept("NULL")) {
            return null;
        }
        if (t.equalsIgnoreCase("Object") && pos + 1 < tokens.size() && tokens.get(pos + 1).equals("(")) {
            pos += 2;
            Object id = operand(row);
            expect(")");
            return new Id(id.toString());
        }
        String[] c = colref();
        return row.isEmpty() ? null : column(row, c[0], c[1]);
    }

    /** A value in comparable form: objects and references by id, numbers as Double, dates as milliseconds. */
    private static Object norm(Object v) {
        if (v instanceof EngineObject) {
            Object id = Obj.of(v).props.values.get("Id");
            return id == null ? v : id.toString();
        }
        if (v instanceof RepositoryIdentity) {
            return new Id(((RepositoryIdentity) v).getObjectIdentity()).toString();
        }
        if (v instanceof Id) {
            return v.toString();
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        return v instanceof Date ? (Object) ((Date) v).getTime() : v;
    }

    private static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        return a == null ? b == null : a instanceof String && b instanceof String ? ((String) a).equalsIgnoreCase((String) b) : a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareToIgnoreCase((String) b);
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
