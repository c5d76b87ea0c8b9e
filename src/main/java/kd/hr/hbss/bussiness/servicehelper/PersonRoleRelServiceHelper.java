/*
 * Writes and reads person-to-role relations in hbss_personrolerelhis, where a relation is current
 * while iseffective is true. addNewRelations saves one new effective record per person map,
 * open-ended to the system maximum date. deleteRelationsByRowIds ends records by clearing
 * iseffective and setting the end date to now, rather than removing them. getDepEmpIdsByRoleId and
 * getPersonRoleRelByDepEmpIds return only effective relations. getRelationsByRowIds returns the
 * flag so callers can check it. toLong normalises ids that arrive as numbers or strings.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 人员工作角色关系服务：新增、失效与查询角色下的人员
 */
public class PersonRoleRelServiceHelper {

    private static final String ENTITY_PERSONROLEREL = "hbss_personrolerelhis";

    private PersonRoleRelServiceHelper() {
    }

    /**
     * 把人员加入角色：生效的关系，从开始日期到系统最大日期
     *
     * @param roleId 角色id
     * @param personList 人员（person、depemp，可能来自JSON，为Long、Integer或String）
     * @param startDate 开始日期
     */
    public static void addNewRelations(Long roleId, List<Map<String, Object>> personList, Date startDate) {
        // A null or empty list saves nothing.
        if (personList == null || personList.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERSONROLEREL);
        List<DynamicObject> relations = new ArrayList<>(personList.size());
        for (Map<String, Object> person : personList) {
            DynamicObject relation = helper.generateEmptyDynamicObject();
            relation.set("role", roleId);
            // A missing or empty-string person or depemp is stored as null.
            relation.set("person", toLong(person.get("person")));
            relation.set("depemp", toLong(person.get("depemp")));
            relation.set("startdate", startDate);
            relation.set("enddate", HRDateTimeUtils.getSysMaxDate());
            relation.set("iseffective", Boolean.TRUE);
            relations.add(relation);
        }
        // All new relations are saved in one call.
        helper.save(relations.toArray(new DynamicObject[0]));
    }

    /**
     * 使关系失效：结束日期为今天
     *
     * @param rowIds 关系id，可为空
     */
    public static void deleteRelationsByRowIds(Long[] rowIds) {
        // A null or empty array does nothing.
        if (rowIds == null || rowIds.length == 0) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERSONROLEREL);
        DynamicObject[] relations = helper.loadDynamicObjectArray(rowIds);
        // One timestamp, time of day included, is taken so that every relation ended in this call
        // gets the same end date.
        Date now = new Date();
        for (DynamicObject relation : relations) {
            relation.set("iseffective", Boolean.FALSE);
            relation.set("enddate", now);
        }
        helper.save(relations);
    }

    /**
     * 角色下生效关系的任职经历id
     *
     * @param roleId 角色id
     * @return 任职经历id
     */
    public static List<Long> getDepEmpIdsByRoleId(Long roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERSONROLEREL);
        QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
        QFilter effectFilter = new QFilter("iseffective", QCP.equals, Boolean.TRUE);
        DynamicObjectCollection rows = helper.queryOriginalCollection("depemp.id", new QFilter[] {roleFilter, effectFilter});
        List<Long> depEmpIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Adds one entry per effective relation, so a depemp linked to the role more than once
            // appears more than once.
            depEmpIds.add(row.getLong("depemp.id"));
        }
        return depEmpIds;
    }

    /**
     * 关系的状态与任职经历
     *
     * @param rowIds 关系id
     * @return id、iseffective、depemp.id
     */
    public static DynamicObjectCollection getRelationsByRowIds(Long[] rowIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERSONROLEREL);
        // There is no iseffective filter here, so ended relations are returned as well.
        return helper.queryOriginalCollection("id, iseffective, depemp.id", new QFilter[] {new QFilter("id", QCP.in, rowIds)});
    }

    /**
     * 任职经历的全部生效关系
     *
     * @param depEmpIds 任职经历id
     * @return 关系（depemp、person、role）
     */
    public static DynamicObject[] getPersonRoleRelByDepEmpIds(List<Long> depEmpIds) {
        // A null or empty list returns an empty array without a query.
        if (depEmpIds == null || depEmpIds.isEmpty()) {
            return new DynamicObject[0];
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERSONROLEREL);
        QFilter depEmpFilter = new QFilter("depemp", QCP.in, depEmpIds);
        QFilter effectFilter = new QFilter("iseffective", QCP.equals, Boolean.TRUE);
        return helper.query("depemp, person, role", new QFilter[] {depEmpFilter, effectFilter});
    }

    private static Long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        // Example: 12 as an Integer and "12" both give 12L. A non-numeric string throws
        // NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
