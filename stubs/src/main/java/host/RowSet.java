// Stand-in host: the data set behind kd.bos.algo: rows in memory; where() hands its expression to the database.
package host;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public class RowSet implements DataSet {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int cursor;

    public RowSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns.stream().map(String::toLowerCase).collect(Collectors.toList());
        this.rows = rows;
    }

    /** Reads a JDBC result set whole. */
    public static RowSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            columns.add(md.getColumnLabel(i));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return new RowSet(columns, rows);
    }

    private int index(String field) {
        int i = columns.indexOf(field.trim().toLowerCase());
        if (i < 0) {
            throw new AlgoException("field " + field + " is not in " + columns, null);
        }
        return i;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new SetRow(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public DataSet copy() {
        return new RowSet(columns, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    private List<Object[]> rest() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = rest();
        all.addAll(((RowSet)other).rest());
        return new RowSet(columns, all);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = rest();
        for (int f = fields.length - 1; f >= 0; f--) {
            String[] words = fields[f].trim().split("\\s+");
            int i = index(words[0]);
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            sorted.sort((a, b) -> desc ? QFilter.compare(b[i], a[i]) : QFilter.compare(a[i], b[i]));
        }
        return new RowSet(columns, sorted);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        // The grouped set holds only the distinct key combinations, in the order each was first
        // seen. This stub's GroupbyDataSet offers nothing but finish, unlike the platform's, which
        // also adds aggregates such as sum or count before finishing.
        return () -> {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] row : rest()) {
                Object[] key = Arrays.stream(fields).map(f -> row[index(f)]).toArray();
                groups.putIfAbsent(Arrays.asList(key), key);
            }
            return new RowSet(Arrays.asList(fields), new ArrayList<>(groups.values()));
        };
    }

    /** Keeps the rows that pass an SQL condition over the set's columns, evaluated by the database. */
    @Override
    public DataSet where(String expression) {
        // The condition is plain SQL that H2 runs over a temporary copy of the rows, unlike the
        // platform's algo engine, which evaluates the expression itself. Each column takes its SQL
        // type from the first value of a known type in that column, and a column with no such
        // value becomes VARCHAR.
        List<Object[]> source = rest();
        if (source.isEmpty()) {
            return new RowSet(columns, source);
        }
        String table = "algo_where_" + Math.abs(System.identityHashCode(this));
        Store store = Store.get();
        synchronized (store) {
            try {
                String defs = columns.stream().map(c -> c + " " + type(c, source)).collect(Collectors.joining(", "));
                store.execute("CREATE LOCAL TEMPORARY TABLE " + table + " (algo_row INT, " + defs + ")");
                String marks = String.join(", ", java.util.Collections.nCopies(columns.size() + 1, "?"));
                for (int r = 0; r < source.size(); r++) {
                    Object[] values = new Object[columns.size() + 1];
                    values[0] = r;
                    System.arraycopy(source.get(r), 0, values, 1, columns.size());
                    store.execute("INSERT INTO " + table + " VALUES (" + marks + ")", values);
                }
                List<Object[]> kept = new ArrayList<>();
                for (Map<String, Object> hit : store.rows("SELECT algo_row FROM " + table + " WHERE " + expression
                    + " ORDER BY algo_row")) {
                    kept.add(source.get(((Number)hit.get("algo_row")).intValue()));
                }
                return new RowSet(columns, kept);
            } finally {
                store.execute("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    private String type(String column, List<Object[]> source) {
        int i = index(column);
        for (Object[] row : source) {
            if (row[i] instanceof Long || row[i] instanceof Integer) {
                return "BIGINT";
            }
            if (row[i] instanceof BigDecimal) {
                return "DECIMAL(38,10)";
            }
            if (row[i] instanceof Date) {
                return "TIMESTAMP";
            }
            if (row[i] instanceof Boolean) {
                return "BOOLEAN";
            }
        }
        return "VARCHAR";
    }

    @Override
    public JoinDataSet join(DataSet other) {
        RowSet right = (RowSet)other;
        RowSet left = this;
        return new JoinDataSet() {
            private final List<int[]> keys = new ArrayList<>();
            private final List<int[]> picks = new ArrayList<>();
            private final List<String> names = new ArrayList<>();

            @Override
            public JoinDataSet on(String leftField, String rightField) {
                keys.add(new int[] {left.index(leftField), right.index(rightField)});
                return this;
            }

            @Override
            public JoinDataSet select(String[] fields) {
                for (String field : fields) {
                    String name = field.trim().toLowerCase();
                    boolean inLeft = left.columns.contains(name);
                    picks.add(new int[] {inLeft ? 0 : 1, inLeft ? left.index(name) : right.index(name)});
                    names.add(name);
                }
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                for (String field : leftFields) {
                    picks.add(new int[] {0, left.index(field)});
                    names.add(field.trim().toLowerCase());
                }
                for (String field : rightFields) {
                    picks.add(new int[] {1, right.index(field)});
                    names.add(field.trim().toLowerCase());
                }
                return this;
            }

            @Override
            public DataSet finish() {
                List<Object[]> joined = new ArrayList<>();
                List<Object[]> rights = right.rest();
                for (Object[] l : left.rest()) {
                    for (Object[] r : rights) {
                        boolean match = true;
                        for (int[] key : keys) {
                            match &= l[key[0]] != null && QFilter.compare(l[key[0]], r[key[1]]) == 0;
                        }
                        if (match) {
                            Object[] row = new Object[picks.size()];
                            for (int i = 0; i < row.length; i++) {
                                row[i] = (picks.get(i)[0] == 0 ? l : r)[picks.get(i)[1]];
                            }
                            joined.add(row);
                        }
                    }
                }
                return new RowSet(names, joined);
            }
        };
    }

    private final class SetRow implements Row {
        private final Object[] values;

        SetRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[index(field)];
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            return value == null ? null : value.toString();
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof Number ? ((Number)value).longValue()
                : Long.valueOf(value.toString().trim());
        }
    }
}
