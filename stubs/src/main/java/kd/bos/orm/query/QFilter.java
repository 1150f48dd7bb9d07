// Stands in for the host platform: a query condition ("=", "!=", "in", ">=", ">", "<", "<=") and its evaluation.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private boolean literal;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
    }

    /** A constant expression such as "1 != 1". */
    public static QFilter of(String expr, Object... params) {
        String[] w = expr.trim().split("\\s+");
        QFilter f = new QFilter(w[0], w[1], w[2]);
        f.literal = true;
        return f;
    }

    public static QFilter fromSerializedString(String s) {
        return (QFilter) SerializationUtils.deSerializeFromBase64(s);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        nests.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public QFilter[] recombine() {
        List<QFilter> all = new ArrayList<>();
        QFilter self = new QFilter(property, cp, value);
        self.literal = literal;
        all.add(self);
        for (QFilter n : nests) {
            all.addAll(Arrays.asList(n.recombine()));
        }
        return all.toArray(new QFilter[0]);
    }

    /** Evaluates this condition and the ones anded to it, reading properties through the reader. */
    public boolean test(Function<String, Object> reader) {
        Object left = literal ? property : reader.apply(property);
        boolean ok;
        switch (cp.toLowerCase()) {
        case "=":
            ok = eq(left, value);
            break;
        case "!=":
        case "<>":
            ok = !eq(left, value);
            break;
        case "in":
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value instanceof Collection ? (Collection<?>) value : Arrays.asList(value);
            ok = values.stream().anyMatch(v -> eq(left, v));
            break;
        default:
            // Any other operator, such as "like", falls through to the "<=" test here. The
            // platform's QFilter treats such operators as conditions of their own.
            int c = left == null || value == null ? Integer.MIN_VALUE : compare(left, value);
            ok = c != Integer.MIN_VALUE && (cp.equals(">=") ? c >= 0 : cp.equals(">") ? c > 0 : cp.equals("<") ? c < 0 : c <= 0);
        }
        return ok && nests.stream().allMatch(n -> n.test(reader));
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return "true".equals(v) ? "1" : "false".equals(v) ? "0" : v;
    }

    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b) || compare(a, b) == 0;
    }

    /** Numbers by value, anything else as text; nulls first. */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
