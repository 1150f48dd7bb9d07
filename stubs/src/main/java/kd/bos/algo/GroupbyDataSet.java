// Stands in for the host platform: a group-by under construction.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final List<Map<String, Object>> rows;
    private final String[] fields;
    private final List<String> counts = new ArrayList<>();

    GroupbyDataSet(List<Map<String, Object>> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        counts.add(alias);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(row.get(f));
            }
            Map<String, Object> g = groups.computeIfAbsent(key, k -> DataSet.pick(row, fields, DataSet.newRow()));
            for (String c : counts) {
                g.merge(c, 1L, (a, b) -> (Long) a + 1L);
            }
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
