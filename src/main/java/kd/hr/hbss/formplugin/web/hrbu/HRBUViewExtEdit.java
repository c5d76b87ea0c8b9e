/*
 * Drives the edit form for one business unit's place in an org view, through two org fields: the
 * unit (editname) and its parent (editparent). Custom params from the opener supply the org
 * structure row, the view record (HRBUCAId) and, for new records, the parent. Data binding
 * prefills both fields from these params by status and clears the dirty flag. Controls are then
 * shown or locked based on status, the view record's sync strategy and whether the unit is the
 * tree root. Org pickers are restricted to orgs inside or outside the view. A successful save
 * refreshes the parent list.
 */
package kd.hr.hbss.formplugin.web.hrbu;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hbss.common.constants.HRBUConstants;

public class HRBUViewExtEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Registers this plugin on both org fields so beforeF7Select runs for either picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OrgEdit bosOrg = this.getControl("editname");
        bosOrg.addBeforeF7SelectListener(this);
        OrgEdit bosParentOrg = this.getControl("editparent");
        bosParentOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        Object bosOrgId = this.getView().getFormShowParameter().getCustomParam("bosorgstructure");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // A "bosorgstructure" param, when given, is written into the model before the
        // status-specific prefill below.
        if (null != bosOrgId) {
            dataModel.setValue("bosorgstructure", bosOrgId);
        }

        Object orgViewId = view.getFormShowParameter().getCustomParam("HRBUCAId");
        if (null != orgViewId) {
            setOrgEditOrgFuncs(orgViewId);
        }

        // compareTo equal to 0 means the status is that same enum constant.
        if (OperationStatus.ADDNEW.compareTo(status) == 0) {
            Object parentId = this.getView().getFormShowParameter().getCustomParam("parent");
            if (!ObjectUtils.isEmpty(parentId)) {
                dataModel.setValue("editparent", parentId);
            }
        } else if (OperationStatus.EDIT.compareTo(status) == 0) {
            // In EDIT status the two edit fields are copied from the loaded org structure row's
            // org and parent ids.
            DynamicObject orgStructDy = (DynamicObject) this.getModel().getValue("bosorgstructure");
            if (null != orgStructDy) {
                Long orgId = orgStructDy.getLong("org.id");
                dataModel.setValue("editname", orgId);
                Long parentId = orgStructDy.getLong("parent.id");
                dataModel.setValue("editparent", parentId);
            }
        }
        // Clears the dirty flag so the values seeded above do not count as user changes.
        dataModel.setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView formView = this.getView();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        formView.setVisible(Boolean.FALSE, new String[] {"btnclose"});
        if (OperationStatus.ADDNEW.compareTo(status) == 0) {
            formView.setVisible(Boolean.TRUE, new String[] {"editpanelap", "savebtn", "saveandnew", "btncanel"});
            formView.setVisible(Boolean.FALSE, new String[] {"viewpanelap", "btnclose", "btnupdate"});
        } else if (OperationStatus.EDIT.compareTo(status) == 0) {
            // The unit itself cannot be changed in EDIT. HRBUCAId must be present and numeric
            // here, or Long.parseLong throws.
            formView.setEnable(Boolean.FALSE, new String[] {"editname"});
            long hrBuCaId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("HRBUCAId") + "");
            DynamicObject hrBuCaDy = HRBUExtServiceHelper.getHrBuCaDyById(hrBuCaId);
            String syncStrategy = hrBuCaDy.getString("syncstrategy");

            // Sync strategy "0" gives a read-only layout: cancel and update are hidden, close is
            // shown, and description is locked. Any other value shows cancel and update and
            // enables description.
            if ("0".equals(syncStrategy)) {
                formView.setVisible(Boolean.FALSE, new String[] {"btncanel", "btnupdate"});
                formView.setEnable(Boolean.FALSE, new String[] {"description"});
                formView.setVisible(Boolean.TRUE, new String[] {"btnclose"});
            } else {
                formView.setVisible(Boolean.TRUE, new String[] {"btncanel", "btnupdate"});
                formView.setEnable(Boolean.TRUE, new String[] {"description"});
            }

            formView.setVisible(Boolean.FALSE, new String[] {"viewpanelap", "savebtn", "saveandnew"});
            DynamicObject orgStructureDy = (DynamicObject) this.getModel().getValue("bosorgstructure");
            // All edit fields are locked when the strategy is "0", or when the structure row's org
            // is HRBUConstants.TREE_ROOT_ID.
            if ("0".equals(syncStrategy) || (orgStructureDy != null && Long.compare(HRBUConstants.TREE_ROOT_ID, orgStructureDy.getLong("org.id")) == 0)) {
                formView.setEnable(Boolean.FALSE, new String[] {"editparent", "editname", "editnumber", "editsipmlename"});
            }
        } else {
            // Any status other than ADDNEW or EDIT shows the read-only view panel with only the
            // close button.
            formView.setVisible(Boolean.TRUE, new String[] {"viewpanelap", "btnclose"});
            formView.setVisible(Boolean.FALSE, new String[] {"editpanelap", "savebtn", "saveandnew", "btncanel"});
            formView.setEnable(Boolean.FALSE, new String[] {"description"});
        }
    }

    /**
     * Looks up the view number for the given view id and does nothing if it is empty. Otherwise it
     * stores the number in "viewnumber" and sets it as the editparent property's org function.
     */
    private void setOrgEditOrgFuncs(Object orgViewId) {
        String viewNumber = HRBUExtServiceHelper.getViewNumberById(orgViewId);
        if (HRStringUtils.isEmpty(viewNumber)) {
            return;
        }

        this.getModel().setValue("viewnumber", viewNumber);
        OrgProp bosOrgParentAp = (OrgProp) this.getModel().getProperty("editparent");
        bosOrgParentAp.setOrgFunc(viewNumber);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The "orgFuncId" param is set before the HRBUCAId check, so every picker opened from
        // either field gets it.
        showParameter.setCustomParam("orgFuncId", "11");
        Object orgViewId = this.getView().getFormShowParameter().getCustomParam("HRBUCAId");
        if (null == orgViewId) {
            return;
        }

        // Both pickers are filtered against the org ids already in this view, and both require
        // fishr = 1. editname shows only orgs not yet in the view. editparent shows only orgs in
        // the view, minus the unit's own org. For example, with view orgs {100000, 200} and the
        // unit at 200, the parent picker offers only 100000.
        DynamicObject[] bosOrgDys = HRBUExtServiceHelper.getAllBosOrgStructureByView(orgViewId);
        List<Object> bosOrgIdList = setOrgIdListInView(bosOrgDys);
        switch (fieldKey) {
            case "editname":
                QFilter idFilter = new QFilter("id", "not in", bosOrgIdList);
                QFilter isHRFilter = new QFilter("fishr", "=", "1");
                idFilter.and(isHRFilter);
                showParameter.getListFilterParameter().setFilter(idFilter);
                break;
            case "editparent":
                removeSelfFromList(bosOrgIdList);
                idFilter = new QFilter("id", "in", bosOrgIdList);
                isHRFilter = new QFilter("fishr", "=", "1");
                idFilter.and(isHRFilter);
                showParameter.getListFilterParameter().setFilter(idFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Maps each structure row to its org id, using 0 when the org reference is empty, and keeps
     * row order.
     */
    private List<Object> setOrgIdListInView(DynamicObject[] bosOrgDys) {
        List<Object> idList = new ArrayList<>(bosOrgDys.length);

        if (null == bosOrgDys || bosOrgDys.length == 0) {
            return idList;
        }

        for (DynamicObject dy : bosOrgDys) {
            Long bosOrgId = dy.getDynamicObject("org") == null ? 0L : dy.getLong("org.id");
            idList.add(bosOrgId);
        }
        return idList;
    }

    /**
     * The argument is a Long object, so List.remove(Object) removes the first equal element rather
     * than removing by index. Nothing changes when the org is not in the list or no structure row
     * is bound.
     */
    private void removeSelfFromList(List<Object> bosOrgIdList) {
        DynamicObject bosOrgStructDy = (DynamicObject) this.getModel().getValue("bosorgstructure");
        if (null != bosOrgStructDy) {
            Long bosOrgId = bosOrgStructDy.getLong("org.id");
            bosOrgIdList.remove(bosOrgId);
        }
    }

    /**
     * After a successful save, doupdate or donew, the parent list is refreshed and the update is
     * pushed with sendFormAction. The dirty flag is then cleared. A failed result shows its
     * message. The parent view must be a list view for the cast to succeed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();

        if (HRStringUtils.equals("save", formOperate.getOperateKey())
                || HRStringUtils.equals("doupdate", formOperate.getOperateKey())
                || HRStringUtils.equals("donew", formOperate.getOperateKey())) {
            if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
                IListView parentView = (IListView) this.getView().getParentView();
                updatePage(parentView);
                this.getView().sendFormAction(parentView);
                this.getModel().setDataChanged(false);
            } else if (e.getOperationResult() != null && !e.getOperationResult().isSuccess()) {
                this.getView().showErrorNotification(e.getOperationResult().getMessage());
            }
        }
    }

    /**
     * Rebinds the parent list, then refreshes its tree and list without refocusing the root.
     */
    private void updatePage(IListView parentView) {
        parentView.updateView();
        parentView.getTreeListView();
        parentView.getTreeListView().refreshTreeView();
        parentView.getTreeListView().refresh();
    }

}
