/*
 * Extends the business unit range form for the newer unit-level assignment page. On new data it
 * fills the grid from the role id held in the page cache. When "include sub units" changes on a
 * row, it writes the new value into the matching unit entry of a cached per-category unit list.
 * Its closedCallBack runs the parent's refill and then refills again with the same picked ids, so
 * the grid ends with the same rows in the same reversed order.
 */
package kd.hr.hbss.formplugin.web.perm;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 业务单元级（新）权限分配
 */
public class HRBuRangeNewAssignEdit extends HRBuRangeAssignPlugin {

    private static final Log logger = LogFactory.getLog(HRBuRangeNewAssignEdit.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The role id must already be in the page cache under "hr_perm_role_id" when new data is
        // created.
        String roleId = this.getPageCache().get("hr_perm_role_id");
        this.showEntryGrid(roleId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("bos_org".equals(actionId) && e.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
            List<Long> list = Lists.newArrayListWithExpectedSize(col.size());
            for (ListSelectedRow row : col) {
                Long dimObjId = (Long) row.getPrimaryKeyValue();
                list.add(dimObjId);
            }
            fillDimObjList(list);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if (HRStringUtils.equals("includesubbu", fieldKey)) {

            updateHrbuCache(e);

        }
    }

    private void updateHrbuCache(PropertyChangedArgs e) {
        // Only the first change is read, and its row index gives the unit whose flag changed.
        ChangeData changeData = e.getChangeSet()[0];
        int index = changeData.getRowIndex();
        Object newValue = changeData.getNewValue(); // 是否包含下级
        DynamicObject hrbu = (DynamicObject) this.getModel().getValue("hrbu", index);
        Object hrbuId = hrbu.getLong("id");

        // Without a chosen business function, the cached lists are left as they are.
        String businessTypeId = getPageCache().get("hr.businessType");
        if (HRStringUtils.isEmpty(businessTypeId)) {
            return;
        }
        Map<String, String> allCache = getPageCache().getAll();

        HRPageCache cache = new HRPageCache(getPageCache());
        // Each id in "hrbucaids" is also a page-cache key whose JSON value is a list of unit maps
        // holding "org" and "containssub". The search stops at the first map whose "org" matches,
        // and only that category's list is written back.
        List<String> buCaIdList = (List<String>) cache.get("hrbucaids", List.class);
        boolean isFound = false;   // 是否已找到，找到后结束循环
        for (String buCaId : buCaIdList) { // 双重循环查找，替换
            String buStr = allCache.get(buCaId);
            if (HRStringUtils.isEmpty(buStr)) {
                continue;
            }

            List<Map<String, Object>> hrbuList = null;
            try {
                hrbuList = (List<Map<String, Object>>) HRJSONUtils.cast(buStr, List.class);
            } catch (IOException ex) {
                logger.error("业务单元修改失败！" + ex.getMessage());
                return;
            }

            for (Map<String, Object> map : hrbuList) {
                String buId = map.get("org").toString();
                if (HRStringUtils.equals(buId, hrbuId.toString())) {
                    map.put("containssub", newValue);
                    cache.put(buCaId, hrbuList);
                    isFound = true;
                    break;
                }
            }
            if (isFound) {
                break;
            }
        }
    }

}
