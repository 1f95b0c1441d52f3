package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Stand-in for the host platform: a join of two DataSets; a null key matches nothing. */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String leftField;
    private String rightField;
    private List<String> fields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField.toLowerCase();
        this.rightField = rightField.toLowerCase();
        return this;
    }

    public JoinDataSet select(String... selectFields) {
        fields = Arrays.stream(selectFields).map(String::toLowerCase).collect(Collectors.toList());
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> leftRow : left.rows) {
            Object key = leftRow.get(leftField);
            List<Map<String, Object>> matches = right.rows.stream()
                    .filter(rightRow -> key != null && key.equals(rightRow.get(rightField))).collect(Collectors.toList());
            if (matches.isEmpty() && type == JoinType.LEFT) {
                matches.add(Collections.emptyMap());
            }
            for (Map<String, Object> rightRow : matches) {
                Map<String, Object> row = new HashMap<>();
                fields.forEach(field -> row.put(field, left.fields.contains(field) ? leftRow.get(field) : rightRow.get(field)));
                rows.add(row);
            }
        }
        return new DataSet(fields, rows);
    }
}
