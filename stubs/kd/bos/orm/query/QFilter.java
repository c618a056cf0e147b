// Stand-in of the platform (see README): a filter path op value, with =, != and in, narrowed by and().
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import standin.Platform;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** This filter's path and those of the filters it was narrowed by. */
    public List<String> paths() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        for (QFilter filter : ands) {
            paths.addAll(filter.paths());
        }
        return paths;
    }

    /** Whether the values that the resolver gives for the paths pass. */
    public boolean test(Function<String, Object> resolver) {
        Object actual = resolver.apply(property);
        boolean pass;
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> options = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            pass = false;
            for (Object option : options) {
                pass |= same(actual, option);
            }
        } else {
            // Any operator other than "in" and "=" is treated as "!=" in this stub, unlike the
            // platform's QFilter, which also compares with operators such as ">", "<" and "like".
            pass = same(actual, value) == "=".equals(cp);
        }
        for (QFilter filter : ands) {
            pass &= filter.test(resolver);
        }
        return pass;
    }

    private static boolean same(Object a, Object b) {
        a = Platform.idOf(a);
        b = Platform.idOf(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }
}
