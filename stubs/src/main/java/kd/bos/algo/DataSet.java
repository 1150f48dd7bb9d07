// Stands in for the host platform: an in-memory result set with group-by, join and order-by.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.DataStore;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return !rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        // Iterating leaves the rows in place, so this stub's set can be walked again, unlike the
        // platform's DataSet, which is read once.
        Iterator<Map<String, Object>> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new Row(it.next());
            }
        };
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    public DataSet orderBy(String[] exprs) {
        return new DataSet(DataStore.order(new ArrayList<>(rows), String.join(",", exprs), r -> r::get));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(rows, right.rows, type);
    }

    @Override
    public void close() {
    }

    static Map<String, Object> pick(Map<String, Object> row, String[] fields, Map<String, Object> into) {
        for (String f : fields) {
            into.put(f, row.get(f));
        }
        return into;
    }

    static Map<String, Object> newRow() {
        return new LinkedHashMap<>();
    }
}
