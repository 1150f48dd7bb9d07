// Stands in for the host platform: an inner join under construction.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {
    private final List<Map<String, Object>> left;
    private final List<Map<String, Object>> right;
    private String leftField;
    private String rightField;
    private String[] leftFields;
    private String[] rightFields;

    /**
     * The join type is ignored, so this stub always joins inner, unlike the platform, which also
     * carries out outer joins.
     */
    JoinDataSet(List<Map<String, Object>> left, List<Map<String, Object>> right, JoinType type) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> l : left) {
            for (Map<String, Object> r : right) {
                if (QFilter.eq(l.get(leftField), r.get(rightField))) {
                    rows.add(DataSet.pick(r, rightFields, DataSet.pick(l, leftFields, DataSet.newRow())));
                }
            }
        }
        return new DataSet(rows);
    }
}
