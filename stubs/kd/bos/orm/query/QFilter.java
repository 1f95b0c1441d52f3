package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.entity.MainEntityType;

/** Stand-in for the host platform: a condition on one field; values go to SQL as parameters. */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    /** cp: =, &gt;=, &lt;=, &gt;, &lt;, in, not in (a collection; an empty one for in matches nothing). */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** " where ..." of all the filters, or "" for none; adds their values to params. */
    public static String toSql(MainEntityType type, QFilter[] filters, List<Object> params) {
        StringJoiner where = new StringJoiner(" and ", " where ", "").setEmptyValue("");
        if (filters != null) {
            for (QFilter filter : filters) {
                where.add(filter.toSql(type, params));
            }
        }
        return where.toString();
    }

    private String toSql(MainEntityType type, List<Object> params) {
        String column = type.getColumn(property);
        if (cp.endsWith("in")) {
            Collection<?> values = (Collection<?>) value;
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1 = 0" : "1 = 1";
            }
            params.addAll(values);
            return column + " " + cp + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
        }
        params.add(value);
        return column + " " + cp + " ?";
    }
}
