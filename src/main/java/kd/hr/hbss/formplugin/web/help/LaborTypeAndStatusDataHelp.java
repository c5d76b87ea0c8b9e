/*
 * Looks up, for each given position-org relation id, the labor relation type name, the labor
 * relation status name, the person's photo path and the person's name, using the current request
 * locale. One parameterized SQL statement is built with one placeholder per id and run on the hers
 * route. A result handler folds the rows into a map keyed by relation id. Rows are ordered by
 * relation id and then labor relation id, so when a relation matches several labor relations, the
 * one with the lowest id is kept.
 */
package kd.hr.hbss.formplugin.web.help;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 任职经历的用工关系类型、用工关系状态、头像和姓名
 */
public class LaborTypeAndStatusDataHelp {

    /**
     * Keys of the inner map stored for each relation id; callers read the four values back by
     * these names.
     */
    private static final String TYPENAME = "typename";

    private static final String STATUSNAME = "statusname";

    private static final String HEADSCULPTURE = "headsculpture";

    private static final String PERSONNAME = "personname";

    private LaborTypeAndStatusDataHelp() {
    }

    /**
     * 按任职经历id查询用工关系类型、状态、头像和姓名
     *
     * @param relIds 任职经历id
     * @return 任职经历id -> {typename, statusname, headsculpture, personname}，不会为null
     */
    public static Map<Long, Object> querylaborrelTypeAndStatus(List<Long> relIds) {
        // The map is created before the empty-input check so both paths return a mutable map; the
        // handler below fills this same instance, which is why it is declared outside it.
        Map<Long, Object> dataMap = new HashMap<>(16);
        if (relIds == null || relIds.isEmpty()) {
            return dataMap;
        }
        String locale = RequestContext.get().getLang().getLocale().toString();
        // The parameter order must match the placeholders: person-name locale, labor-relation
        // business status "1", type-name locale, status-name locale, then the ids in list order.
        List<Object> paramList = new ArrayList<>();
        paramList.add(locale);
        paramList.add("1");
        paramList.add(locale);
        paramList.add(locale);
        StringBuilder sql = new StringBuilder();
        // Every join is a left join and the business-status filter sits in the join condition, so
        // a relation row still comes back when its person, labor relation or translation is
        // missing; those columns then read as null.
        sql.append("select rel.fid, typel.fname typename, statusl.fname statusname, per.fheadsculpture headsculpture, ")
            .append("perl.fname personname from T_HERS_EMPPOSORGREL rel ")
            .append(" left join T_HERS_PERSON per on per.fid = rel.FPERSONID ")
            .append(" left join T_HERS_PERSON_L perl on perl.fid = per.fid and perl.FLOCALEID = ? ")
            .append(" left join T_HERS_DEPEMP dep on dep.fid = rel.FDEPEMPID ")
            .append(" left join T_HERS_EMPENTREL entrel on dep.FEMPLOYEEID = entrel.FEMPLOYEEID and entrel.FBUSINESSSTATUS = ? ")
            .append(" left join T_HBSS_LABORRELTYPE_L typel on typel.fid = entrel.FLABORRELATIONTYPEID and typel.FLOCALEID = ? ")
            .append(" left join T_HBSS_LABORRELSTATUS_L statusl on statusl.fid = entrel.FLABORRELATIONSTATUSID ")
            .append(" and statusl.FLOCALEID = ? where rel.fid in (");
        // One placeholder per id, so ids [5, 7] give "?,?," here and "?,?" once the trailing comma
        // is cut below; the non-empty check above keeps the substring in range.
        StringBuilder idStr = new StringBuilder();
        for (Long relId : relIds) {
            idStr.append("?,");
            paramList.add(relId);
        }
        sql.append(idStr.substring(0, idStr.length() - 1)).append(") order by rel.fid, entrel.fid");
        return HRDBUtil.query(new DBRoute("hers"), sql.toString(), paramList.toArray(),
            new ResultSetHandler<Map<Long, Object>>() {
                @Override
                public Map<Long, Object> handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        // Several rows can share one relation id when an employee has more than
                        // one labor relation with business status "1".
                        Long relId = rs.getLong("fid");
                        // 一个员工有多条用工关系时取第一条
                        if (dataMap.containsKey(relId)) {
                            continue;
                        }
                        Map<String, Object> extendMap = new HashMap<>(4);
                        extendMap.put(TYPENAME, rs.getString("typename"));
                        extendMap.put(STATUSNAME, rs.getString("statusname"));
                        extendMap.put(HEADSCULPTURE, rs.getString("headsculpture"));
                        extendMap.put(PERSONNAME, rs.getString("personname"));
                        dataMap.put(relId, extendMap);
                    }
                    return dataMap;
                }
            });
    }
}
