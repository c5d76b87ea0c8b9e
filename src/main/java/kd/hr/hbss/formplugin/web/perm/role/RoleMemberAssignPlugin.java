/*
 * Shows and maintains the members of the role whose id arrives as the "roleId" custom parameter of
 * this form. Before binding, getRoleMember reads the role's permfile/user pairs from
 * t_hbss_userrole and showMember writes them into the "memberentry" grid. Toolbar clicks go to
 * newMember, refresh or checkDelete; a confirmed delete comes back through confirmCallBack to
 * delMember, which removes the selected members' data in one transaction. Grid hyperlinks build a
 * parameter map and hand it to showAssignForm, which, like newMember, has an empty body here.
 * checkLock, backed by RoleServiceHelper.handleMutextLock, gates the setting link, deletion and
 * the details edit flag.
 */
package kd.hr.hbss.formplugin.web.perm.role;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * 用户角色调配插件
 */
public class RoleMemberAssignPlugin extends HRDynamicFormBasePlugin {
    /**
     * Callback id that ties the confirm box opened in checkDelete to the branch in
     * confirmCallBack; both must use this same value.
     */
    private static final String MEMBER_DEL = "member_del";

    protected static final String BAR_NEWMEMBER = "bar_newmember";
    protected static final String BAR_DELMEMBER = "bar_delmember";
    protected static final String OP_DEL_MEMBER = "donothing";

    protected static final String BAR_REFRESHMENBER = "bar_refreshmenber";

    @Override
    public void registerListener(final EventObject e) {
        // The toolbar listener is added only when "tb_member" exists, but the grid listener below
        // is added unconditionally, so the form must contain "memberentry".
        super.registerListener(e);
        // 单据页的工具栏
        final Toolbar memberToolBar = this.getControl("tb_member");
        if (Objects.nonNull(memberToolBar)) {
            memberToolBar.addItemClickListener(this.memberItemListener());
        }
        // 详情节点
        final EntryGrid orgList = this.getControl("memberentry");
        orgList.addHyperClickListener(new HyperLinkClickListener() {

            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                IDataModel model = RoleMemberAssignPlugin.this.getModel();
                // 点击内容
                String key = e.getFieldName();
                int rowIndex = e.getRowIndex();
                // 详情节点内容
                DynamicObject dy = model.getEntryRowEntity("memberentry", rowIndex);
                // Every link click passes permfileId and roleId; the switch then adds the "option"
                // value for the link that was clicked.
                Long permfileId = dy.getLong("permfile.id");

                Map<String, Object> params = new HashMap<>(16);
                params.put("permfileId", permfileId);
                params.put("roleId", getRoleId());

                switch (key) {
                    case "hypsetting":// 调配
                    {
                        // When checkLock reports the role as locked, the setting link stops here
                        // and no form is opened.
                        if (RoleMemberAssignPlugin.this.checkLock()) {
                            return;
                        }
                        putSettingPamams(params);
                        break;
                    }
                    case "hypviewdetail":// 查看详情
                    {
                        putViewdetailPamams(params);
                        break;
                    }
                }
                // A field key matching neither case still reaches showAssignForm, with only
                // permfileId and roleId in the map.
                RoleMemberAssignPlugin.this.showAssignForm(params);
            }
        });

    }

    /**
     * 角色分配，人员权限，调配详情
     *
     * @param params
     *            动态表单传递的参数
     */
    protected void showAssignForm(Map<String, Object> params) {

    }

    protected void putSettingPamams(Map<String, Object> params) {
        params.put("option", "setting");
    }

    protected void putViewdetailPamams(Map<String, Object> params) {
        params.put("option", "viewdetail");
        // editEnable is the inverse of checkLock, so details of a locked role are passed as not
        // editable.
        params.put("editEnable", !checkLock());
    }

    /**
     * 显示动态表单
     *
     * @param formId
     *            表单标识
     * @param closeCallBack
     *            关闭回调
     */
    protected void showDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
        ShowType showType) {
        // The caller's map is filled first and the current form's custom params are merged over
        // it, so on a shared key the current form's value wins: caller roleId "A" with original
        // roleId "B" ends as "B". A null params map sends no custom params at all.
        FormShowParameter fsp = new FormShowParameter();
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        if (params != null) {
            params.putAll(originalCustParams);
            fsp.setCustomParams(params);
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(showType);

        getView().showForm(fsp);

    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        this.showMember();
    }

    /**
     * The query groups by permfile, customenable and user, but the result is keyed by permfile id
     * alone, so when one permfile has two such rows the row read later replaces the earlier one.
     * The map is a HashMap, so entry order is not the query order.
     */
    private Map<Long, Map<String, Object>> getRoleMember(final String roleId) {
        // 角色所有授权信息
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select fpermfileid,fcustomenable,fuserid ").append("	from t_hbss_userrole ")
            .append("where froleid = ? ").append("group by fpermfileid,fcustomenable,fuserid ");
        DataSet rs = null;
        Map<Long, Map<String, Object>> returnData = new HashMap<>(16);
        try {
            rs = HRDBUtil.queryDataSet("hr_hbss_userrole", new DBRoute("hbss"), selectSql.toString(),
                new Object[] {roleId});
            Iterator<Row> iterator = rs.iterator();
            while ((iterator != null) && (iterator.hasNext())) {
                Map<String, Object> temp = new HashMap<>(16);
                Row data = iterator.next();
                temp.put("permfile", data.getLong("fpermfileid"));
                temp.put("customenable", data.getString("fcustomenable"));
                temp.put("user", data.getLong("fuserid"));
                returnData.put(data.getLong("fpermfileid"), temp);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The DataSet is closed in finally so it is released whether iteration succeeds or
            // throws.
            if (rs != null) {
                rs.close();
            }
        }
        return returnData;
    }

    /**
     * 显示分配人员数据
     */
    protected void showMember() {
        final String roleId = this.getRoleId();
        // 如果查询的角色ID为空,就不再显示其他数据
        if (HRStringUtils.isEmpty(roleId)) {
            // An empty role id leaves the grid untouched; getRoleMember is only called with a
            // non-empty id.
            return;
        }
        Map<Long, Map<String, Object>> permfiles = this.getRoleMember(roleId);
        // The existing rows are cleared and rebuilt only when the role has members; an empty
        // result leaves whatever rows the grid already holds.
        if (permfiles.size() > 0) {
            EntryGrid eg = this.getControl("memberentry");
            eg.selectRows(-1);
            this.getModel().deleteEntryData("memberentry");
            // Exactly one row is created per map entry, and tag walks 0 to size-1 in map iteration
            // order, so each entry lands in its own row.
            this.getModel().batchCreateNewEntryRow("memberentry", permfiles.size());
            int tag = 0;
            for (Map.Entry<Long, Map<String, Object>> entry : permfiles.entrySet()) {
                this.getModel().setValue("member_user", entry.getValue().get("user"), tag);
                this.getModel().setValue("permfile", entry.getKey(), tag);
                tag++;
            }
        }
        this.getView().sendFormAction(this.getView());
    }

    private String getRoleId() {
        // The cast requires the "roleId" custom param to be a String; a missing param yields null,
        // which showMember and checkLock treat as empty.
        return (String)getView().getFormShowParameter().getCustomParam("roleId");
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // Only "assignmember" is acted on; any other value, or none, does nothing after binding.
        String useroperation = (String)getView().getFormShowParameter().getCustomParam("useroperation");
        if (HRStringUtils.isNotEmpty(useroperation)) {
            switch (useroperation) {
                case "assignmember": {
                    this.assignMember();
                    break;
                }
            }
        }
    }

    private ItemClickListener memberItemListener() {
        ItemClickListener listener = new ItemClickListener() {

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                switch (itemKey) {
                    case BAR_NEWMEMBER: {
                        RoleMemberAssignPlugin.this.newMember();
                        break;
                    }
                    case BAR_REFRESHMENBER: {
                        RoleMemberAssignPlugin.this.refresh();
                        break;
                    }
                    case BAR_DELMEMBER: {
                        RoleMemberAssignPlugin.this.checkDelete();
                        break;
                    }
                }
            }
        };
        return listener;
    }

    protected void refresh() {
        // 刷新人员单据体
        this.getView().updateView("memberentry");
    }

    private void checkDelete() {
        // The selection check runs first, so with no selected rows only its tip is shown and the
        // lock is not checked; the confirm box appears only when rows are selected and the role is
        // not locked.
        if (!this.ifNoOneSelected() && !this.checkLock()) {
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener(RoleMemberAssignPlugin.MEMBER_DEL, this);
            String strs = ResManager.loadKDString("是否确认删除？", "RoleMemberAssignPlugin_0", "hrmp-hbss-formplugin",
                new Object[0]);
            this.getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBacks);
            return;
        }
    }

    /**
     * 检查当前页面是否被锁定
     */
    private boolean checkLock() {
        // An empty role id counts as unlocked without calling handleMutextLock; otherwise the role
        // counts as locked when that helper returns false.
        return HRStringUtils.isNotEmpty(this.getRoleId())
            && !RoleServiceHelper.handleMutextLock(this.getRoleId(), "perm_role", this.getView());
    }

    /**
     * 检查是否有数据选中
     */
    private boolean ifNoOneSelected() {
        boolean result = false;
        EntryGrid eg = this.getControl("memberentry");
        // Returns true and shows a tip when no grid row is selected; otherwise returns false
        // silently.
        int[] rows = eg.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "RoleMemberAssignPlugin_1",
                "hrmp-hbss-formplugin", new Object[0]));
            result = true;
        }
        return result;
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // The delete runs only for the Yes button on the box opened with MEMBER_DEL; other
        // callbacks just go to the base class.
        if ((event.getResult() == MessageBoxResult.Yes)// 表示点击确认按钮
            && RoleMemberAssignPlugin.MEMBER_DEL.equals(event.getCallBackId())) {
            this.delMember();
        }
    }

    protected void delMember() {
        final String roleId = this.getRoleId();
        DynamicObjectCollection coll = this.getModel().getEntryEntity("memberentry");
        EntryGrid eg = this.getControl("memberentry");
        // Selected indexes are used directly as positions in the entry collection; selecting rows
        // 0 and 2 collects two permfile ids and two user ids, and duplicate ids collapse because
        // both are sets.
        int[] selectedRowsIndex = eg.getSelectRows();
        Set<Long> delMember = Sets.newHashSetWithExpectedSize(selectedRowsIndex.length);
        Set<Long> userSet = Sets.newHashSetWithExpectedSize(16);
        for (int i : selectedRowsIndex) {
            DynamicObject member = (DynamicObject)coll.get(i);
            delMember.add(member.getLong("permfile.id"));
            userSet.add(member.getLong("member_user.id"));
        }
        // TX.required places every delete below in one transaction, which is closed in finally.
        TXHandle txHandle = TX.required();
        try {
            // 先删除用户角色关联关系数据
            HRBaseServiceHelper bosHelper = new HRBaseServiceHelper("perm_userrole");
            QFilter[] bosUserRoleFilters =
                new QFilter[] {new QFilter("user", "in", userSet), new QFilter("role", "=", roleId)};
            // 删除并判断是否删除全部
            int result = bosHelper.deleteByFilter(bosUserRoleFilters);
            // This delete runs inside the same transaction, so a later rollback also restores these
            // user-role links.
            if (result < 1) {
                // 查询下，看是否还有runtime的数据
                DynamicObject[] bosUserRoles = bosHelper.queryOriginalArray("id", bosUserRoleFilters);
                // Remaining links mean the delete did not take effect, so the method reports
                // failure and stops before any hbss data or grid row is touched.
                if (bosUserRoles.length > 0) {
                    getView().showErrorNotification(ResManager.loadKDString("删除失败！", "RoleMemberAssignPlugin_3",
                        "hrmp-hbss-formplugin", new Object[0]));
                    return;
                }
            }

            // 删除单据体相关数据
            QFilter[] orgFilters = new QFilter[] {new QFilter("permfile", "in", delMember), new QFilter("role", "=", roleId)};
            HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("hbss_roleorg");
            orgHelper.deleteByFilter(orgFilters);

            QFilter[] empgrpFilters = new QFilter[] {new QFilter("permfile", "in", delMember), new QFilter("role", "=", roleId)};
            HRBaseServiceHelper empgrpHelper = new HRBaseServiceHelper("hbss_roleempgrpperm");
            empgrpHelper.deleteByFilter(empgrpFilters);

            QFilter[] userRoleFilters = new QFilter[] {new QFilter("permfile", "in", delMember), new QFilter("role", "=", roleId)};
            HRBaseServiceHelper memberHelper = new HRBaseServiceHelper("hbss_userrole");
            // The user-role ids are read before hbss_userrole is deleted, because the
            // hbss_rolebuext rows are matched by those ids and could not be found afterwards.
            DynamicObjectCollection userRoleColl = memberHelper.queryOriginalCollection("id", userRoleFilters);
            Set<Long> userRoleIds = Sets.newHashSetWithExpectedSize(userRoleColl.size());
            userRoleColl.forEach(tempObj -> {
                userRoleIds.add(tempObj.getLong("id"));
            });
            HRBaseServiceHelper memberExtHelper = new HRBaseServiceHelper("hbss_rolebuext");
            QFilter[] memberExtFilters = new QFilter[] {new QFilter("userrole", "in", userRoleIds)};
            memberExtHelper.deleteByFilter(memberExtFilters);
            memberHelper.deleteByFilter(userRoleFilters);
            // 删除当前单据体内数据
            int[] rows = eg.getSelectRows();
            this.getModel().deleteEntryRows("memberentry", rows);
            eg.selectRows(-1);
        } catch (Exception ex) {
            // The exception is not rethrown; after rollback the grid rows stay and the user sees
            // an error message.
            txHandle.markRollback();
            // On any exception the transaction is marked for rollback and the grid is left as it
            // was.
            getView().showErrorNotification(ResManager.loadKDString("删除失败！", "RoleMemberAssignPlugin_3",
                "hrmp-hbss-formplugin", new Object[0]));
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    // 新增人员 点击事件
    protected void newMember() {

    }

    // 自定义显示F7表单(带参数)
    protected void showF7FormWithCustParam(Map<String, Object> params) {
        // Expected keys are entityName, isMultiSelect (a Boolean), qFilter (a QFilter) and
        // caption; the casts below fail for values of other types.
        String entityName = params.get("entityName").toString();
        if (HRStringUtils.isEmpty(entityName)) {
            getView().showMessage(ResManager.loadKDString("实体名称未定义，请联系管理员！", "RoleMemberAssignPlugin_2",
                "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        // The selection list opens modally, and its close callback is keyed by the entity name so
        // the caller can tell which selection returned.
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 设置是否多选
        Object isMultiSelect = params.get("isMultiSelect");
        if (Objects.nonNull(isMultiSelect)) {
            fsp.setMultiSelect((Boolean)isMultiSelect);
        }
        // 是否设置过滤
        Object qFilter = params.get("qFilter");
        if (Objects.nonNull(qFilter)) {
            fsp.getListFilterParameter().setFilter((QFilter)qFilter);
        }
        fsp.setShowTitle(false); // 不显示标题
        // Grants the list its new and view-detail rights, which a list shown without this setting
        // lacks.
        fsp.setHasRight(true);// 是否有新增，查看详情功能权限，默认没有权限的
        // 设置标题
        Object caption = params.get("caption");
        if (Objects.nonNull(caption)) {
            fsp.setCaption(caption.toString());
        }
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        getView().showForm(fsp);
    }

    /**
     * 显示选择基础数据界面
     * 
     * @param qFilter
     *            过滤条件
     * @param entityName
     *            实体名字
     * @param isMultiSelect
     *            是否多选
     */
    protected void showF7Form(QFilter qFilter, String entityName, boolean isMultiSelect) {
        // Wraps the three arguments in the map form taken by showF7FormWithCustParam; no caption
        // is set, so the list keeps its own title.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
        params.put("qFilter", qFilter);
        params.put("entityName", entityName);
        params.put("isMultiSelect", isMultiSelect);
        showF7FormWithCustParam(params);
    }

    private void assignMember() {
        // Switches the "tabap" container to the member tab when the form is opened with the
        // "assignmember" operation.
        Tab tab = this.getView().getControl("tabap");
        tab.activeTab("rolemeber_tab");
    }

}
