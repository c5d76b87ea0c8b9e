/*
 * Manages a role's employee groups in the entry grid "empgrouplist". The "bar_empgroup" toolbar
 * opens a modal multi-select list of "hbss_empgroup" records. That list excludes status "A" and
 * any group already in the grid. The close callback merges the picks with the existing rows,
 * rebuilds the grid, calls the putIntoCache hook and marks the page as edited. Delete removes the
 * selected rows, but only when something is selected. save replaces the role's
 * "hbss_roleempgrpperm" records (permfile "0") with the grid contents, and showEntryGrid loads
 * them back. Subclasses call save and showEntryGrid and may override putIntoCache.
 */
package kd.hr.hbss.formplugin.web.perm;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * 按角色分配 - 人员组分配插件
 *
 */
public class EmpGroupRangeAssignPlugin extends HRDataBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Toolbar empgrpToolBar = this.getControl("bar_empgroup");
        // There is no null check, so every form using this plugin must contain "bar_empgroup".
        empgrpToolBar.addItemClickListener(adminorgItemListener());
    }

    /**
     * Returns true and shows a tip when no grid row is selected; the caller treats true as "cancel
     * the click".
     */
    private boolean ifNoOneSelected() {
        EntryGrid orgList = (EntryGrid) this.getControl("empgrouplist");
        int[] rows = orgList.getSelectRows();
        boolean result = false;
        if (rows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据", "EmpGroupRangeAssignPlugin_0", "hrmp-hbss-formplugin", new Object[0]));
            result = true;
        }
        return result;
    }

    /**
     * 删除数据
     */
    private void delData(){
        EntryGrid empgrpList = (EntryGrid) this.getControl("empgrouplist");
        int[] rows = empgrpList.getSelectRows();
        this.getModel().deleteEntryRows("empgrouplist", rows);
        // Resets the grid selection after deletion, because the old row indexes no longer point at
        // the same rows.
        empgrpList.selectRows(-1);
    }
    /**
     * 人员组工具栏的新增、删除按钮事件
     * 
     */
    private ItemClickListener adminorgItemListener() {
        ItemClickListener listener = new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                boolean ifNeedCancel = false;
                String itemKey = evt.getItemKey();
                switch (itemKey) {
                    case "btn_del_empgroup":
                        // Only delete is guarded; add opens the picker regardless of selection.
                        ifNeedCancel = ifNoOneSelected();
                        break;

                    default:
                        break;
                }
                if (ifNeedCancel) {
                    evt.setCancel(true);
                }
            }

            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                switch (itemKey) {
                    case "btn_new_empgroup":
                        selectEmpGroup();
                        break;
                    case "btn_del_empgroup":
                        // The page is marked edited before the rows are removed.
                        RoleServiceHelper.setEditStatus(getPageCache());
                        delData();
                        break;
                    default:
                        break;
                }
            }
        };
        return listener;
    }


    /**
     * 新增人员组按钮
     */
    private void selectEmpGroup() {
        DynamicObjectCollection coll = this.getModel().getEntryEntity("empgrouplist");
        QFilter filter = null;
        // The status filter always applies; the id exclusion is added only when the grid has rows.
        QFilter statusQfilter = new QFilter("status", "!=", "A");
        if (coll.size() > 0) {
            Long[] empgrps = null;
            empgrps = new Long[coll.size()];
            int size = coll.size();
            for (int i = 0; i < size; i++) {
                // For example, rows holding groups 5 and 9 give "id not in (5, 9)", so the picker
                // offers only groups not yet listed.
                empgrps[i] = ((DynamicObject) coll.get(i)).getLong("empgrp.id");
            }
            filter = new QFilter("id", "not in", empgrps);
        }
        // The filter stays null for an empty grid, leaving only the status condition.
        if(!HRObjectUtils.isEmpty(filter)) {
            statusQfilter.and(filter);
        }
        showF7Form(statusQfilter, "hbss_empgroup", true);
    }

    /**
     * 打开F7
     * @param qFilter 过滤条件
     * @param entityName 实体名称，如haos_admingrouppbs
     * @param isMultiSelect 是否多选
     */
    protected void showF7Form(QFilter qFilter, String entityName, boolean isMultiSelect) {
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
        // The callback's action id is the entity name; closedCallBack matches it against
        // "hbss_empgroup".
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setMultiSelect(isMultiSelect);
        fsp.getListFilterParameter().setFilter(qFilter);
        fsp.setShowTitle(false);
        fsp.setHasRight(true);
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("hbss_empgroup".equals(actionId)) {
            Object obj = e.getReturnData();
            // Any other return value, including null, is ignored, and the edit flag is left
            // unchanged.
            if (obj instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection) obj;
                List<Long> list = Lists.newArrayListWithExpectedSize(col.size());
                for (ListSelectedRow row : col) {
                    // Assumes the picked entity has Long primary keys; any other key type fails
                    // the cast.
                    Long dimObjId = (Long) row.getPrimaryKeyValue();
                    list.add(dimObjId);
                }
                fillEntry(list);
                RoleServiceHelper.setEditStatus(getPageCache());
            }
        }
    }

    /**
     * 填充维度对象
     *
     * @param list 维度对象ID集合
     */
    private void fillEntry(List<Long> list) {
        fillDimObjList(list);
    }

    /**
     * 填充权限实体
     *
     * @param list 维度对象ID集合
     */
    private void fillDimObjList(List<Long> list) {
        DynamicObjectCollection empgrpColl = this.getModel().getEntryEntity("empgrouplist");
        for (DynamicObject empgrp : empgrpColl) {
            // Existing ids are appended after the new picks. For example, existing [3] and picked
            // [7, 8] give [7, 8, 3]. The picker filter keeps the two sets apart, so no id repeats.
            list.add(empgrp.getLong("empgrp.id"));
        }

        // The grid is cleared and rebuilt with exactly list.size() rows. Row i then gets id
        // list.get(i) in the "empgrp" field.
        this.getModel().deleteEntryData("empgrouplist");
        this.getModel()
                .batchCreateNewEntryRow("empgrouplist", list.size());
        int size = list.size();
        for(int i=0;i<size;i++) {
            this.getModel().setValue("empgrp", list.get(i), i);
        }
        // Receives the full merged list, not only the new picks.
        putIntoCache(list);
    }

    /**
     * Hook with an empty default; subclasses override it to keep the id list elsewhere.
     */
    protected void putIntoCache(List<Long> list){

    }



    protected void save(String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_roleempgrpperm");
        QFilter[] filters = new QFilter[] { new QFilter("role", "=", roleId), new QFilter("permfile", "=", "0") };
        // Replace, not merge: every permfile "0" record of the role is deleted first, then one
        // record per grid row is added. An empty grid therefore removes all of the role's group
        // assignments.
        helper.deleteByFilter(filters);

        DynamicObjectCollection saveDyColl = new DynamicObjectCollection();
        DynamicObjectCollection adminOrgColl = this.getModel().getEntryEntity("empgrouplist");
        for (int i = 0; i < adminOrgColl.size(); i++) {
            DynamicObject row = (DynamicObject) adminOrgColl.get(i);
            Long strDimObjId = row.getLong("empgrp.id");
            DynamicObject dy = helper.generateEmptyDynamicObject();
            dy.set("role", roleId);
            dy.set("empgrp", strDimObjId);
            dy.set("permfile", "0");
            saveDyColl.add(dy);
        }

        // 处理新增的记录
        helper.save(saveDyColl);

    }

    /**
     * 展示分录数据
     *
     * @param roleId 角色ID
     */
    protected void showEntryGrid(String roleId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_roleempgrpperm");
        // Same role and permfile condition as save, though permfile is compared with 0L here and
        // with "0" in save.
        QFilter[] roleFilter = new QFilter[] { new QFilter("role", "=", roleId), new QFilter("permfile", "=", 0L) };
        DynamicObject[] adminorgEntrys = serviceHelper.query("empgrp,role, id, permfile", roleFilter);
        if (adminorgEntrys.length > 0) {
            // Rows are created only when records exist. They are appended to whatever the grid
            // already holds.
            this.getModel().batchCreateNewEntryRow("empgrouplist", adminorgEntrys.length);
            int tag = 0;

            for (DynamicObject adminorgEntry : adminorgEntrys) {
                this.getModel().setValue("empgrp", adminorgEntry.get("empgrp.id"), tag);
                tag++;
            }
        }
        // Sends the model changes made above to the client view.
        this.getView().sendFormAction(this.getView());
    }

}
