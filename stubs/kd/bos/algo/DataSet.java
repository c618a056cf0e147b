// Stand-in of the platform (see README): query rows in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(all);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Row> sorted = new ArrayList<>(rows);
        for (int i = fields.length - 1; i >= 0; i--) {
            String field = fields[i];
            sorted.sort(Comparator.comparing(row -> (Comparable) row.get(field),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return new DataSet(sorted);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /**
     * close does nothing in this stub, unlike the platform's DataSet, whose close frees the
     * query's resources.
     */
    @Override
    public void close() {
    }
}
