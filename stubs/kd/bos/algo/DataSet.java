package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform: rows in memory, with their lower-case field names. */
public class DataSet implements Iterable<Row>, AutoCloseable {

    final List<String> fields;
    final List<Map<String, Object>> rows;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    /**
     * This stub lets the rows be iterated again and again, unlike the platform's DataSet, which
     * can be read only once.
     */
    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    public DataSet copy() {
        return new DataSet(fields, rows);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet distinct() {
        return new DataSet(fields, new ArrayList<>(new LinkedHashSet<>(rows)));
    }

    public DataSet union(DataSet other) {
        List<Map<String, Object>> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(fields, all);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    @Override
    public void close() {
    }
}
