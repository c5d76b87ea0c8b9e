// Stand-in for the HR base platform's SQL helper: runs the project's SQL on the one H2 database.
package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class HRDBUtil {
    private HRDBUtil() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(route, sql, params, handler);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return DB.execute(route, sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            counts[i] = DB.execute(route, sql, params.get(i));
        }
        return counts;
    }
}
