// Stand-in for the host platform's SQL access: runs the project's SQL on the one H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import host.Store;

public class DB {
    private DB() {
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Store.get().execute(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Store.get().prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, host.RowSet::of);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }
}
