// Stand-in for the host platform's query filter: the one place where filters are evaluated against records.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Holds one comparison of a property path with a value, plus and/or nests that are applied
 * strictly left to right onto the running result. The of method tokenizes the text and then parses
 * it by recursive descent (or over and, and over terms or brackets), taking ? parameters in order
 * through pos[1]. matches resolves the path to every value it reaches through entries and base
 * data, succeeds when any value passes test, and inverts the outcome for not, != and <> operators.
 * compare orders null and empty values first, then compares as dates, booleans, numbers or texts.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /**
     * Parses a filter text such as {@code number = 'A' and (level > 1 or name like '%x%')}: dotted paths, the
     * compare operators, quoted texts, numbers, ? parameters, in (...), is [not] null; a bad text fails with
     * AlgoException.
     */
    public static QFilter of(String text, Object... params) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
            "\\s*('(?:[^']|'')*'|\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|<>|!=|>=|<=|[=<>(),?])").matcher(text);
        List<String> tokens = new ArrayList<>();
        int at = 0;
        while (at < text.length() && m.find(at) && m.start() == at) {
            tokens.add(m.group(1));
            at = m.end();
        }
        if (!text.substring(at).trim().isEmpty() || tokens.isEmpty()) {
            throw new kd.bos.algo.AlgoException("bad filter near: " + text.substring(Math.min(at, text.length())), null);
        }
        int[] pos = {0, 0};
        QFilter filter = parseOr(tokens, pos, params);
        if (pos[0] != tokens.size()) {
            throw new kd.bos.algo.AlgoException("bad filter near: " + tokens.get(pos[0]), null);
        }
        return filter;
    }

    private static QFilter parseOr(List<String> t, int[] pos, Object[] params) {
        QFilter first = parseAnd(t, pos, params);
        while (pos[0] < t.size() && "or".equalsIgnoreCase(t.get(pos[0]))) {
            pos[0]++;
            first.or(parseAnd(t, pos, params));
        }
        return first;
    }

    private static QFilter parseAnd(List<String> t, int[] pos, Object[] params) {
        QFilter first = parseTerm(t, pos, params);
        while (pos[0] < t.size() && "and".equalsIgnoreCase(t.get(pos[0]))) {
            pos[0]++;
            first.and(parseTerm(t, pos, params));
        }
        return first;
    }

    private static String take(List<String> t, int[] pos) {
        if (pos[0] >= t.size()) {
            throw new kd.bos.algo.AlgoException("filter ends too early", null);
        }
        return t.get(pos[0]++);
    }

    private static QFilter parseTerm(List<String> t, int[] pos, Object[] params) {
        String head = take(t, pos);
        if ("(".equals(head)) {
            QFilter inner = parseOr(t, pos, params);
            if (!")".equals(take(t, pos))) {
                throw new kd.bos.algo.AlgoException("missing )", null);
            }
            return inner;
        }
        if (!head.matches("[A-Za-z_][\\w.]*")) {
            throw new kd.bos.algo.AlgoException("a field is expected at " + head, null);
        }
        String op = take(t, pos).toLowerCase();
        if ("not".equals(op) || "is".equals(op)) {
            String second = take(t, pos).toLowerCase();
            if ("is".equals(op) && "not".equals(second)) {
                second = "not " + take(t, pos).toLowerCase();
            }
            op = op + " " + second;
        }
        if ("is null".equals(op) || "is not null".equals(op)) {
            return new QFilter(head, op, null);
        }
        if (!List.of("=", "!=", "<>", ">", ">=", "<", "<=", "like", "not like", "in", "not in").contains(op)) {
            throw new kd.bos.algo.AlgoException("unknown operator " + op, null);
        }
        if (op.endsWith("in")) {
            if (!"(".equals(take(t, pos))) {
                throw new kd.bos.algo.AlgoException("( is expected after " + op, null);
            }
            List<Object> items = new ArrayList<>();
            String next;
            do {
                items.add(literal(take(t, pos), pos, params));
                next = take(t, pos);
            } while (",".equals(next));
            if (!")".equals(next)) {
                throw new kd.bos.algo.AlgoException("missing )", null);
            }
            return new QFilter(head, op, items);
        }
        return new QFilter(head, op, literal(take(t, pos), pos, params));
    }

    private static Object literal(String token, int[] pos, Object[] params) {
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (token.matches("\\d+")) {
            return Long.valueOf(token);
        }
        if (token.matches("\\d+\\.\\d+")) {
            return new BigDecimal(token);
        }
        if ("?".equals(token) && params != null && pos[1] < params.length) {
            return params[pos[1]++];
        }
        throw new kd.bos.algo.AlgoException("a value is expected at " + token, null);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** True when every filter matches the record. */
    public static boolean matchesAll(QFilter[] filters, DynamicObject obj, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(obj, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Evaluates the filter on a record; a path through an entry matches when any row does, or only the given
     * row when the query walks that entry row by row.
     */
    public boolean matches(DynamicObject obj, DynamicObject row) {
        // The platform turns a filter into SQL that the database runs; this stub instead evaluates
        // it in Java on records already loaded, so matching follows the rules coded here and not
        // the database's.
        boolean result = matchSelf(obj, row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter)nest[1]).matches(obj, row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matchSelf(DynamicObject obj, DynamicObject row) {
        List<Object> found = new ArrayList<>();
        if (property.matches("\\d+") && obj.getDynamicObjectType().getProperty(property) == null) {
            // A number on the left is a constant, as in the always-false "1 != 1".
            found.add(property);
        } else {
            resolve(obj, property, row, found);
        }
        if (found.isEmpty()) {
            found.add(null);
        }
        if (found.contains(null) && basedataPath(obj.getDynamicObjectType(), property)) {
            // An empty base-data field is stored as id 0, so a filter reads it as 0.
            found.replaceAll(value -> value == null ? 0L : value);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp);
        for (Object candidate : found) {
            boolean hit = test(candidate);
            if (hit) {
                return !negative;
            }
        }
        return negative;
    }

    /** True when a dotted path (with or without a trailing ".id") ends at a base-data field. */
    private static boolean basedataPath(DynamicObjectType type, String path) {
        String[] parts = (path.endsWith(".id") ? path.substring(0, path.length() - 3) : path).split("\\.");
        DynamicObjectType current = type;
        for (int i = 0; i < parts.length && current != null; i++) {
            Object prop = current.getProperty(parts[i]);
            if (i == parts.length - 1) {
                return prop instanceof kd.bos.entity.property.BasedataProp;
            }
            if (prop instanceof kd.bos.entity.property.EntryProp) {
                current = ((kd.bos.entity.property.EntryProp)prop).getDynamicCollectionItemPropertyType();
            } else if (prop instanceof kd.bos.entity.property.BasedataProp
                && host.Meta.exists(((kd.bos.entity.property.BasedataProp)prop).getBaseEntityId())) {
                current = host.Meta.entityType(((kd.bos.entity.property.BasedataProp)prop).getBaseEntityId());
            } else {
                return false;
            }
        }
        return false;
    }

    /** Collects the values that a dotted path reaches from a record. */
    public static void resolve(Object current, String path, DynamicObject row, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject item : (DynamicObjectCollection)current) {
                resolve(item, path, row, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(path.isEmpty() ? current : null);
            return;
        }
        DynamicObject obj = (DynamicObject)current;
        if (path.isEmpty()) {
            out.add(obj.getPkValue());
            return;
        }
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type.getProperty(path) != null) {
            Object value = obj.get(path);
            if (value instanceof DynamicObjectCollection) {
                resolve(value, "fbasedataid", row, out);
            } else {
                out.add(value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value);
            }
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? "" : path.substring(dot + 1);
        if (type.getProperty(head) == null && head.equals(type.getName()) && !rest.isEmpty()) {
            // A path may start with the entity's own number, as a query list's fields do.
            resolve(obj, rest, row, out);
            return;
        }
        if (type.getProperty(head) == null) {
            try {
                out.add(obj.get(path));
            } catch (IllegalArgumentException e) {
                out.add(null);
            }
            return;
        }
        Object next = obj.get(head);
        if (row != null && next instanceof DynamicObjectCollection
            && row.getDynamicObjectType() == ((DynamicObjectCollection)next).getDynamicObjectType()) {
            next = row;
        }
        resolve(next, rest, row, out);
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return compare(actual, value) == 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
            case "not in":
                for (Object item : items(value)) {
                    if (compare(actual, item) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
                String pattern = String.valueOf(value).replace("\\", "\\\\").replace(".", "\\.").replace("*", "\\*")
                    .replace("%", ".*").replace("_", ".");
                return actual != null && text(actual).matches("(?s)" + pattern);
            case "is null":
            case "is not null":
                boolean empty = actual == null || "".equals(text(actual).trim());
                return "is null".equals(cp) == empty;
            default:
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>)value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[])value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[])value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return List.of(value == null ? "" : value);
    }

    private static String text(Object value) {
        if (value instanceof Boolean) {
            return (Boolean)value ? "1" : "0";
        }
        if (value instanceof LocaleString) {
            return ((LocaleString)value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject)value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return value == null ? null : new BigDecimal(text(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Compares two values as numbers, dates or texts; booleans read as "1" and "0". */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            boolean aEmpty = a == null || "".equals(text(a));
            boolean bEmpty = b == null || "".equals(text(b));
            return aEmpty && bEmpty ? 0 : aEmpty ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            long x = a instanceof Date ? ((Date)a).getTime() : parseDate(text(a));
            long y = b instanceof Date ? ((Date)b).getTime() : parseDate(text(b));
            return Long.compare(x, y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            String x = "true".equalsIgnoreCase(text(a)) ? "1" : "false".equalsIgnoreCase(text(a)) ? "0" : text(a);
            String y = "true".equalsIgnoreCase(text(b)) ? "1" : "false".equalsIgnoreCase(text(b)) ? "0" : text(b);
            return x.compareTo(y);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return text(a).compareTo(text(b));
    }

    private static long parseDate(String text) {
        return ((Date)new kd.bos.entity.property.DateTimeProp().convert(text)).getTime();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Collection || value instanceof Object[]
            ? items(value) : value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
