// Stand-in for the ERP platform host: a query condition, evaluated for real against in-memory records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    /** Whether the record meets this condition and all added with and, or any added with or. */
    public boolean test(DynamicObject record) {
        boolean meets = meets(record);
        for (QFilter filter : ands) {
            meets = meets && filter.test(record);
        }
        for (QFilter filter : ors) {
            meets = meets || filter.test(record);
        }
        return meets;
    }

    /** Whether the record meets this one condition; a dotted property walks into references. */
    private boolean meets(DynamicObject record) {
        Object actual = record;
        for (String part : property.split("\\.")) {
            actual = actual instanceof DynamicObject ? ((DynamicObject) actual).get(part) : null;
        }
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=": return same(actual, value);
            case "!=": case "<>": return !same(actual, value);
            case "in": return in(actual);
            case "not in": return !in(actual);
            case "is null": return actual == null || "".equals(actual);
            case "is not null": return actual != null && !"".equals(actual);
            case "like": return actual != null && actual.toString().matches(("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            default: return compare(actual);
        }
    }

    private boolean in(Object actual) {
        Iterable<?> values = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
        for (Object candidate : values) {
            if (same(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        int order = actual instanceof Comparable && !(actual instanceof Number) ? ((Comparable<Object>) actual).compareTo(value)
                : new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString()));
        switch (cp) {
            case ">": return order > 0;
            case ">=": return order >= 0;
            case "<": return order < 0;
            default: return order <= 0;
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number || a instanceof Number && b instanceof String || a instanceof String && b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return a != null && b != null && bool(a) == bool(b);
        }
        // as in the host's database, a text never set is stored empty
        return Objects.equals(a == null && "".equals(b) ? "" : a, b);
    }

    private static boolean bool(Object value) {
        return "true".equals(value.toString()) || "1".equals(value.toString());
    }
}
