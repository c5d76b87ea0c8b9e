/*
 * List plugin for a work role's person-role relation records; the role comes from the "roleId"
 * custom parameter of the list's show parameter. Adding opens a multi-select person picker. Its
 * close callback drops people who already hold an effective relation in another role of the same
 * org with a shared reporting type, and it adds the rest at once. It parks the dropped people in
 * the page cache while a confirm dialog asks whether to move them, and confirmCallBack then does
 * the move in one transaction. Deleting, after the platform operation succeeds, invalidates only
 * those selected effective relations whose people keep a reporting type "1010" relation through
 * another role.
 */
package kd.hr.hbss.formplugin.web.workrole;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbss.bussiness.servicehelper.PersonRoleRelServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.WorkRolesServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 人员角色关系表列表插件
 */
public class PersonRoleRelHisList extends HRDataBaseList implements ClickListener {

    private static final Log logger = LogFactory.getLog(PersonRoleRelHisList.class);
    /**
     * Page cache key holding the JSON of people awaiting confirmation; delIllegalPerson writes it
     * and confirmCallBack clears it.
     */
    private static final String PERSON_INFO = "personInfo";
    /**
     * Callback id linking the confirm dialog from delIllegalPerson to confirmCallBack.
     */
    private static final String DEL_PERSON_CONFIRM = "delPersonConfirm";
    // 操作标识
    public static final String BUTTON_NEW = "addnew";
    public static final String BUTTON_DEL = "delete";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch(e.getOperateKey()) {
            case BUTTON_NEW:
                // 获取工作角色
                Long roleId = (Long)this.getView().getFormShowParameter().getCustomParam("roleId");
                DynamicObject role = WorkRolesServiceHelper.getRoleByRoleId(roleId);
                // Only a role whose enable value is "1" gets the picker; a missing role or any
                // other value shows an error instead.
                if(role != null && role.getString("enable").equals("1")) {
                    openPersonList();
                }else {
                    this.getView().showErrorNotification(ResManager.loadKDString("非启用中的工作角色不能添加人员", "PersonRoleRelHisList_0", "hrmp-hbss-formplugin", new Object[0]));
                }
                break;

            case BUTTON_DEL:
                // Relation rows are processed only when the platform delete operation reported
                // success.
                if(e.getOperationResult().isSuccess()) {
                    removeRelations();
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        //检测添加人员是否重复
        if (HRStringUtils.equals(actionId, "hbss_depemptreelistf7")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Nothing happens on cancel (null) or when a row collection comes back; only a list of
            // person maps is handled.
            if (returnData == null || returnData instanceof ListSelectedRowCollection) {
                return;
            }
            List<Map<String, Object>> personList = (List<Map<String, Object>>)returnData;
            // delIllegalPerson removes conflicting people from personList in place, so only the
            // remaining people are added here.
            delIllegalPerson(personList);
            Long roleId = (Long)this.getView().getFormShowParameter().getCustomParam("roleId");
            PersonRoleRelServiceHelper.addNewRelations(roleId, personList, new Date());
            IListView listview = (IListView)this.getView();
            listview.refresh();
        }
    }

    /**
     * Strips from personList every person already effective in another role that shares this
     * role's org and a reporting type. Each stripped person is stored under the id of that
     * existing relation row for confirmCallBack. Each person map must carry a Long under "person".
     */
    private void delIllegalPerson(List<Map<String, Object>> personList) {
        Long roleId = (Long)this.getView().getFormShowParameter().getCustomParam("roleId");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_reportingrelation");
        QFilter filter = new QFilter("role", "=", roleId);
        QFilter enablefilter = new QFilter("enable", "=", "1");
        DynamicObject[] reportDys = helper.query("role.id,reportingtype.id,reportingtype.name,adminorg.id",
                new QFilter[]{filter,enablefilter});
        //该角色下没有启用的汇报关系,直接返回
        if (reportDys == null || reportDys.length == 0) {
            return;
        }
        // personIds stays index-aligned with personList, so one index removes a person from both.
        List<Long> personIds = new ArrayList<>();
        personList.forEach(person -> {
            personIds.add((Long)person.get("person"));
        });

        //先查询该组织下其他工作角色中已存在人员列表是否包含本次新增的员工
        Set<Long> reportingTypeIds = new HashSet<>(reportDys.length);
        for (DynamicObject reportDy : reportDys) {
            reportingTypeIds.add(reportDy.getLong("reportingtype.id"));
        }
        // The org is read from the first enabled relation only, and other roles are searched
        // within that org.
        Long orgId = reportDys[0].getLong("adminorg.id");
        QFilter orgfilter = new QFilter("adminorg.id", "=", orgId);
        QFilter notSelffilter = new QFilter("role.id", "!=", roleId);
        QFilter reportTypefilter = new QFilter("reportingtype.id", "in", reportingTypeIds);
        DynamicObject[] exsitRoleDys = helper.query("role.id,reportingtype.name,reportingtype.id",
            new QFilter[]{orgfilter, notSelffilter, reportTypefilter, enablefilter});
        // Every reporting type gets an empty list up front, so the lookup below never returns
        // null: the query only returns types drawn from reportingTypeIds.
        HashMap<Long, List<Long>> typeId_roleIdsMap = new HashMap<>();
        for (Long reportingTypeId : reportingTypeIds) {
            typeId_roleIdsMap.put(reportingTypeId, new ArrayList<>());
        }
        Long exsitRoleId = 0L;
        Long exsitReportingTypeId = 0L;
        String exsitReportingTypeName = "";
        for (DynamicObject exsitRoleDy : exsitRoleDys) {
            exsitRoleId = exsitRoleDy.getLong("role.id");
            exsitReportingTypeId = exsitRoleDy.getLong("reportingtype.id");
            exsitReportingTypeName = exsitRoleDy.getString("reportingtype.name");
            typeId_roleIdsMap.get(exsitReportingTypeId).add(exsitRoleId);
        }

        int idx = 0;
        String roleName = "";
        String persoName = "";
        // Tracks people already seen, so a person met under several reporting types is handled
        // once.
        List<Long> exsitPerIds = new ArrayList<>();
        StringBuffer comformMsg = new StringBuffer();
        HRBaseServiceHelper personRelHeper = new HRBaseServiceHelper("hbss_personrolerelhis");
        QFilter effectFilter = new QFilter("iseffective", "=", true);
        List<Long> exsitRoleIds = null;
        DynamicObject[] exsitPersonRolRelDys = null;
        QFilter roleFilter = null;
        Map<Long, Map<String, Object>> personDataMap = new HashMap<>();
        for (Long reportingTypeId : reportingTypeIds) {
            exsitRoleIds = typeId_roleIdsMap.get(reportingTypeId);
            roleFilter = new QFilter("role", "in", exsitRoleIds);
            // Effective relation rows of the other roles that share this reporting type.
            exsitPersonRolRelDys = personRelHeper.query("id,person.id,person.name,role.name", new QFilter[]{roleFilter, effectFilter});
            if(exsitPersonRolRelDys == null) {
                return;
            }
            for (DynamicObject dy : exsitPersonRolRelDys) {
                Long exsitPersonId = dy.getLong("person.id");
                if (!exsitPerIds.contains(exsitPersonId)) {
                    exsitPerIds.add(exsitPersonId);
                    if (personIds.contains(exsitPersonId)) {
                        // Example: with personIds [11, 22, 33] and person 22 found, idx is 1, the
                        // map for 22 is stored under the relation row id, and both lists shrink to
                        // [11, 33].
                        idx = personIds.indexOf(exsitPersonId);
                        personDataMap.put(dy.getLong("id"), personList.get(idx));
                        persoName = dy.getString("person.name");
                        roleName = dy.getString("role.name");
                        personList.remove(idx);
                        personIds.remove(idx);

                        // One message line per clashing person, naming that person and the other
                        // role.
                        comformMsg.append(String.format(ResManager.loadKDString("人员【%s】在角色【%s】下已有行政类汇报关系，添加后【%s】下人员将失效;\n", "PersonRoleRelHisList_6",
                                "hrmp-hbss-formplugin", new Object[0]), persoName, roleName, roleName));
                    }
                }
            }
        }
        String personDataStr = "";
        // The confirm is raised only when at least one person was stripped; its result arrives
        // later in confirmCallBack, so the stripped people are cached before this method returns.
        if (comformMsg.length() > 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DEL_PERSON_CONFIRM, this);
            this.getView().showConfirm(comformMsg + String.format(ResManager.loadKDString("是否继续？", "PersonRoleRelHisList_5", "hrmp-hbss-formplugin", new Object[0])),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            try {
                // Keys are relation row ids; on a serialization error the cache gets an empty
                // string.
                personDataStr = HRJSONUtils.toString(personDataMap);
            } catch (IOException exception) {
                logger.error(exception.toString());
            }
            this.getPageCache().put(PERSON_INFO, personDataStr);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only Yes on the move confirm acts, while the cached entry is removed afterwards for any
        // callback.
        if (StringUtils.equals(DEL_PERSON_CONFIRM, e.getCallBackId())) {
            if(e.getResult() == MessageBoxResult.Yes) {
                Long roleId = (Long)this.getView().getFormShowParameter().getCustomParam("roleId");
                String personDataStr = this.getPageCache().get(PERSON_INFO);
                HashMap<String, Map<String, Object>> personDataMap;
                Long[] canRemoveRowIds = null;
                List<Map<String, Object>> personList = new ArrayList<>();
                try {
                    // After the JSON round trip the Long keys come back as strings, hence
                    // Long.valueOf below; each value is the person map stored by delIllegalPerson.
                    personDataMap = (HashMap<String, Map<String, Object>>)HRJSONUtils.cast(personDataStr, HashMap.class);
                    canRemoveRowIds = new Long[personDataMap.size()];
                    int cunt = 0;
                    Set<Map.Entry<String, Map<String, Object>>> entrySet = personDataMap.entrySet();

                    for(Map.Entry<String, Map<String, Object>> entry : entrySet) {
                        Long id = Long.valueOf(entry.getKey());
                        canRemoveRowIds[cunt++] = id;
                        Map<String, Object> personMap = entry.getValue();
                        personList.add(personMap);
                    }
                } catch (IOException exception) {
                    logger.error(exception.toString());
                }

                try {
                    // The old relations are deleted and the people re-added to this role in a new
                    // transaction, so an error in either step marks the whole change for rollback.
                    TXHandle h = TX.requiresNew();
                    Throwable e1 = null;
                    try {
                        PersonRoleRelServiceHelper.deleteRelationsByRowIds(canRemoveRowIds);
                        PersonRoleRelServiceHelper.addNewRelations(roleId, personList, new Date());
                    } catch (Throwable e2) {
                        e1 = e2;
                        h.markRollback();
                        throw e2;
                    } finally {
                        if(h != null) {
                            if(e1 != null) {
                                try {
                                    h.close();
                                } catch (Throwable e2) {
                                    e1.addSuppressed(e2);
                                }
                            } else {
                                h.close();
                            }
                        }

                    }
                } catch (Exception exception) {
                    // Failures are only logged; the list is refreshed either way.
                    logger.error(exception);
                }
                IListView listview = (IListView)this.getView();
                listview.refresh();
            }
        }
        this.getPageCache().remove(PERSON_INFO);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        // Only the enddate column is touched: an end date equal to the system maximum date renders
        // empty, and all other values keep their format.
        if("enddate".equals(columnDesc.getFieldKey())) {
            final Timestamp endDate = (Timestamp)e.getRowData().get("enddate");
            final Date maxDate = HRDateTimeUtils.getSysMaxDate();
            if(endDate != null && endDate.getTime() == maxDate.getTime()) {
                e.setFormatValue("");
            }
        }
    }

    /**
     * 弹出人员列表，用于添加
     */
    private void openPersonList() {
        ListShowParameter listShowParameter = new ListShowParameter();
        // The lookup is multi-select, so closedCallBack receives several people at once.
        listShowParameter.setMultiSelect(true);
        listShowParameter.setBillFormId("hbss_personquerylist");
        listShowParameter.setFormId("hbss_empquerytreelist");
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);

        // 当前角色存在对应人员，则不显示
        Long roleId = (Long)this.getView().getFormShowParameter().getCustomParam("roleId");
        List<Long> personIds = PersonRoleRelServiceHelper.getDepEmpIdsByRoleId(roleId);
        // People already related to this role are filtered out of the picker by depemp id.
        QFilter idFilter = new QFilter("depemp.id", "not in", personIds);
        listShowParameter.getListFilterParameter().setFilter(idFilter);
        // closedCallBack recognizes the returned selection by this action id.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "hbss_depemptreelistf7"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 删除角色人员关系表(人员角色关系表)
     */
    private void removeRelations() {
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection rows = listview.getSelectedRows();
        listview.getCurrentSelectedRowInfo();
        Long[] rowIds = new Long[rows.size()];
        int cunt = 0;
        for (ListSelectedRow row : rows) {
            Long rowId = (Long)row.getPrimaryKeyValue();
            rowIds[cunt++] = rowId;
        }

        DynamicObjectCollection relations = PersonRoleRelServiceHelper.getRelationsByRowIds(rowIds);
        Map<Long, Long> personRowMap = new HashMap<>();
        List<Long> depEmpPersonIds = new ArrayList<>();
        int unDeleteRelations = 0;
        for (DynamicObject relation : relations) {
            // Rows that are already not effective are counted and skipped; e.g. 3 selected with 1
            // ineffective gives the partial message, and 3 of 3 gives the all-ineffective message.
            if(relation != null && relation.getBoolean("iseffective") == false) {
                unDeleteRelations++;
                continue;
            }
            if(relation != null) {
                Long depEmpPersonId = relation.getLong("depemp.id");
                Long rowId = relation.getLong("id");
                // The map lets the people approved by checkAdminReportRelationByPerson be turned
                // back into relation row ids.
                personRowMap.put(depEmpPersonId, rowId);
                depEmpPersonIds.add(depEmpPersonId);
            }
        }

        if(!(unDeleteRelations == 0) && unDeleteRelations < rows.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选数据有", "PersonRoleRelHisList_1", "hrmp-hbss-formplugin", new Object[0]) + unDeleteRelations + ResManager.loadKDString("条已为失效状态，不能进行失效，其余失效成功！", "PersonRoleRelHisList_2", "hrmp-hbss-formplugin", new Object[0]));
        } else if(!(unDeleteRelations == 0)) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选数据已为失效状态，不能进行失效！", "PersonRoleRelHisList_3", "hrmp-hbss-formplugin", new Object[0]));
        }
        // Only people approved by the check are invalidated; the check itself reports the rest.
        List<Long> canRemovePersonIds = checkAdminReportRelationByPerson(depEmpPersonIds);
        Long[] canRemoveRowIds = new Long[canRemovePersonIds.size()];
        cunt = 0;
        for (Long personId : canRemovePersonIds) {
            canRemoveRowIds[cunt++] = personRowMap.get(personId);
        }
        PersonRoleRelServiceHelper.deleteRelationsByRowIds(canRemoveRowIds);
        listview.invokeOperation("refresh");
    }

    /**
     * 校验行政汇报关系，返回可失效的人员
     */
    private List<Long> checkAdminReportRelationByPerson(List<Long> depEmpPersonIds) {
        // Each person starts as not removable and becomes removable only when holding a role other
        // than this list's role that has a reporting relation of type "1010". E.g. person A in
        // this role and role R, where R holds such a relation, is returned, while person B, who is
        // only in this role, is named in the error.
        Long roleId = (Long)this.getView().getFormShowParameter().getCustomParam("roleId");
        DynamicObject[] personRoleRels = PersonRoleRelServiceHelper.getPersonRoleRelByDepEmpIds(depEmpPersonIds);
        Map<Long, List<Long>> personRoleMap = new HashMap<>();
        Set<Long> roleIdSet = new HashSet<>();
        Map<Long, Boolean> personCanRemoveMap = new HashMap<>(personRoleRels.length);
        Map<Long, String> personNameMap = new HashMap<>(personRoleRels.length);
        for (DynamicObject personRoleRel : personRoleRels) {
            Long depEmpId = personRoleRel.getLong("depemp.id");
            personNameMap.put(depEmpId, personRoleRel.getString("person.name"));
            personCanRemoveMap.put(depEmpId, false);

            // Relations to the current role are ignored, since they are the ones being
            // invalidated.
            Long relRoleId = personRoleRel.getLong("role.id");
            if (!relRoleId.equals(roleId)) {
                roleIdSet.add(relRoleId);
                List<Long> relRoleIds = personRoleMap.get(depEmpId);
                if (relRoleIds == null) {
                    relRoleIds = new ArrayList<>();
                }
                relRoleIds.add(relRoleId);
                personRoleMap.put(depEmpId, relRoleIds);
            }
        }

        Long[] roleIds = new Long[roleIdSet.size()];
        int cunt = 0;
        for (Long id : roleIdSet) {
            roleIds[cunt++] = id;
        }
        DynamicObject[] reportRels = WorkRolesServiceHelper.getReportRelByRoleIdsAndReportType(roleIds, "1010");
        // For every matching reporting relation, each person holding its role is marked removable.
        for (DynamicObject reportRel : reportRels) {
            Long reportRoleId = reportRel.getLong("role.id");
            for (Map.Entry<Long, List<Long>> depEmpId : personRoleMap.entrySet()) {
                List<Long> roleIdList = depEmpId.getValue();
                if (roleIdList != null && roleIdList.contains(reportRoleId)) {
                    personCanRemoveMap.put(depEmpId.getKey(), true);
                }
            }
        }

        String personNameMessage = "";
        cunt = 0;
        List<Long> canRemovePersonIds = new ArrayList<>();
        // The names of the people kept are joined with "、" into one error message.
        for (Map.Entry<Long, Boolean> depEmpIdEntry : personCanRemoveMap.entrySet()) {
            if (depEmpIdEntry.getValue()) {
                canRemovePersonIds.add(depEmpIdEntry.getKey());
            } else {
                if (cunt == 0) {
                    personNameMessage = personNameMap.get(depEmpIdEntry.getKey());
                } else {
                    personNameMessage = personNameMessage + "、" + personNameMap.get(depEmpIdEntry.getKey());
                }
                cunt++;
            }
        }
        if (cunt > 0) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("失效后人员 %s 将不存在行政类的汇报关系，不允许失效！", "PersonRoleRelHisList_4",
                "hrmp-hbss-formplugin", new Object[0]), personNameMessage));
        }
        return canRemovePersonIds;
    }
}
