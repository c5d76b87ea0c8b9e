/*
 * Helpers for management strategies: getStrategyTypes builds the list of strategy type codes that
 * apply to an administrative org, and it calls getCanInheritedOrgWithSelf to learn which
 * inheritable upper orgs exist. doShowChangeDetailForm opens a strategy change detail form as a
 * modal dialog. All lookups go through StrategyServiceHelper and HRBUExtServiceHelper, and the
 * class keeps no state of its own.
 */
package kd.hr.hbss.formplugin.web.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.StrategyServiceHelper;

/**
 * @description 管理策略服务类
 */
public class ManageStrategyServiceHelper {
    /**
     * Custom parameter key under which doShowChangeDetailForm passes the strategy id to the opened
     * form.
     */
    private static final String KEY_STRATEGYID = "strategyId";


    /**
     * 获得可继承的组织(含自身)："0" 自身，"1" 集团级组织，"2" 公司级组织
     */
    public static Map<String, DynamicObject> getCanInheritedOrgWithSelf(Long orgId) {
        // The result stays empty when no org is found for orgId; otherwise key "0" always holds
        // the org itself, while keys "1" and "2" may map to null.
        Map<String, DynamicObject> result = new HashMap<>();
        DynamicObject org = StrategyServiceHelper.getAdminOrgById(orgId);
        if (org != null) {
            result.put("0", org);
            DynamicObject orgType = org.getDynamicObject("adminorgtype");
            DynamicObject orgTypeSet = orgType.getDynamicObject("adminorgtypest");
            // The keys the org fills depend on the id of its org type set: for "1010" the org
            // itself is the key "1" entry and no key "2" org is looked up; for "1020" it is the
            // key "2" entry and the key "1" org is looked up; for any other type both are looked
            // up.
            if (HRStringUtils.equals(orgTypeSet.getString("id"), "1010")) {
                result.put("1", org);
                result.put("2", null);
            } else if (HRStringUtils.equals(orgTypeSet.getString("id"), "1020")) {
                DynamicObject group = StrategyServiceHelper.getCompanyByAdminOrgId(orgId, true);
                result.put("2", org);
                result.put("1", group);
            } else {
                DynamicObject company = StrategyServiceHelper.getOnlyCompanyByAdminOrgId(orgId);
                DynamicObject group = StrategyServiceHelper.getCompanyByAdminOrgId(orgId, true);
                result.put("2", company);
                result.put("1", group);
            }
        }
        return result;
    }

    /**
     * 根据组织返回对应的策略类型
     */
    public static List<String> getStrategyTypes(DynamicObject org) {
        List<String> strategyTypes = new ArrayList<>();
        // Types "3" and "7" are added for every org; e.g. an org without a parent, with an id
        // other than 100000 and no HRBU structure, yields [3, 7, 0, 5].
        strategyTypes.add("3");
        strategyTypes.add("7");

        DynamicObject orgType = (DynamicObject) org.get("adminorgtype"); //组织类型
        String orgTypeNumber = orgType.getString("number");
        Long orgId = org.getLong("id");
        if (orgId == null || !HRStringUtils.equals(orgId.toString(), "100000")) {
            strategyTypes.add("0");
            strategyTypes.add("5");
        }

        //存在上级组织时,按可继承的集团/公司组织判断继承策略
        DynamicObject parent = (DynamicObject) org.get("parent");
        if (parent != null) {
            Map<String, DynamicObject> map = getCanInheritedOrgWithSelf(orgId);
            // Even when the matching inheritable org exists, the org's own type number can keep
            // the type out.
            if (map.get("1") != null && !HRStringUtils.equals("1010_S", orgTypeNumber)) {
                strategyTypes.add("1");
            }
            if (map.get("2") != null && !HRStringUtils.equals("1020_S", orgTypeNumber)) {
                strategyTypes.add("2");
            }
        }

        DynamicObject hrbu = HRBUExtServiceHelper.getBosOrgStructByBosOrg("11", org.getLong("id"));
        if (hrbu != null) {
            strategyTypes.add("4");
        }

        return strategyTypes;
    }

    /**
     * @description 以模态窗口打开策略变更详情
     */
    public static void doShowChangeDetailForm(IFormView view, Long strategyId, String formid) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setFormId(formid);
        formShowParameter.setCustomParam(KEY_STRATEGYID, strategyId);
        view.showForm(formShowParameter);
    }
}
