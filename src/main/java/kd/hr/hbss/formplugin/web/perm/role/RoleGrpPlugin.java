/*
 * Sets up the role group edit form and its parent-group selector. When a form is created, the
 * parent field defaults to the node focused in the parent view's tree. When data is bound, a
 * custom "id" parameter decides the mode. If it is present, the existing perm_rolegroup record is
 * copied into the model and the parent selector is kept out of the group's own subtree. If it is
 * absent, default flags and a coding-rule number are filled in. In both cases the number field is
 * editable only when no coding rule exists, and the data-changed flag is then cleared so these
 * values do not count as user edits.
 */
package kd.hr.hbss.formplugin.web.perm.role;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * Edit form plugin for role groups.
 */

public class RoleGrpPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {
    private static final String LONGNUMBER = "longnumber";
    private static final String DESCRIPTION = "description";
    private static final String FIELD_PARENT = "parent";

    private static final String FIELD_LONGNUMBER = "longnumber";
    private static final String ENTITY_BOS_ROLEGROUP = "perm_rolegroup";

    private static final String ENTITY_HR_ROLEGROUP = "hbss_rolegrp";



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs when a new record is created, so a new group starts under whatever node is focused
        // in the calling list's tree, or with an empty string when there is no parent view or
        // tree.
        this.getModel().setValue(FIELD_PARENT, getParentFocusNode());

    }

    /**
     * Returns the id of the focused node in the parent view's tree.
     * @return the focused node id, or an empty string if there is none
     */
    private String getParentFocusNode() {
        IFormView parentFormView = this.getView().getParentView();
        String focusNodeId = "";
        if (parentFormView != null) {
            // The tree control is looked up by the key "treeview" on the parent form; a form
            // without that control leaves the id empty.
            TreeView treeView = parentFormView.getControl("treeview");
            if (treeView != null) {
                focusNodeId = treeView.getTreeState().getFocusNodeId();
            }
        }
        return focusNodeId;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit parentEdit = getView().getControl(FIELD_PARENT);
        // Registering here routes every F7 open of the parent field through beforeF7Select below.
        parentEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_HR_ROLEGROUP);
        // A null filter loads every hbss_rolegrp record; only their ids are used, as strings.
        DynamicObject[] roleGroup = helper.query(null );
        List<String> ids = new ArrayList<String>(16);
        // restrict the F7 list to the HR role groups
        for(DynamicObject dynamicObject:roleGroup) {
            String groupId = dynamicObject.getString("id");
            ids.add(groupId);
        }

        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        formShowParameter.setMultiSelect(false);
        // The parent picker allows a single selection and opens in lookup mode.
        formShowParameter.setLookUp(true);

        // If no HR role groups exist, the list is empty and the "in" filter has nothing to match.
        QFilter qFilter = new QFilter("id","in",ids);

        formShowParameter.getListFilterParameter().setFilter(qFilter);

    }

    @Override
    public void afterBindData(EventObject e) {
        // A non-empty "id" custom parameter means an existing group is being edited; otherwise a
        // new one is created.
        String roleGrpId = (String) this.getView().getFormShowParameter().getCustomParam("id");
        if (HRStringUtils.isNotEmpty(roleGrpId)) {
            HRBaseServiceHelper bosRoleGrphelper = new HRBaseServiceHelper(ENTITY_BOS_ROLEGROUP);
            // Values are read from the platform role group entity, not from hbss_rolegrp.
            DynamicObject bosRoleGroup = bosRoleGrphelper.queryOne(roleGrpId);

            this.getModel().setValue("number", bosRoleGroup.getString("number"));
            this.getModel().setValue("name", bosRoleGroup.getString("name"));
            this.getModel().setValue("isleaf", bosRoleGroup.getString("isleaf"));
            this.getModel().setValue("enable", bosRoleGroup.getString("enable"));
            this.getModel().setValue("status", bosRoleGroup.getString("status"));
            this.getModel().setValue(DESCRIPTION, bosRoleGroup.getString(DESCRIPTION));
            this.getModel().setValue(FIELD_PARENT, bosRoleGroup.get("parent.id"));
            // exclude the group itself and its descendants from the parent selection
            BasedataEdit parentEdit = getControl(FIELD_PARENT);
            // Prefix match on the long number. For a group with long number "01.02", the filter is
            // longnumber not like "01.02%", which removes the group itself and children such as
            // "01.02.03" from the parent choices, so a group cannot be placed under itself or its
            // own descendant.
            QFilter qFilter = new QFilter(FIELD_LONGNUMBER, "not like", bosRoleGroup.getString(FIELD_LONGNUMBER)+"%");
            parentEdit.setQFilter(qFilter);

        } else {
            // New groups start as an enabled leaf with status "C", created by the current user.
            this.getModel().setValue("isleaf", "1");
            this.getModel().setValue("status", "C");
            this.getModel().setValue("enable", "1");
            this.getModel().setValue("creator", RequestContext.get().getUserId());
            // The number is generated last, after the other defaults are set.
            setNumber();
        }
        // Runs in both branches, so an edited group's number is also locked whenever a coding rule
        // exists.
        checkNumberEditable();
        // Clears the dirty flag so that loading or defaulting values does not count as an unsaved
        // change.
        getModel().setDataChanged(false);

    }

    private void checkNumberEditable() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_rolegrp");
        DynamicObject roleGroup = serviceHelper.generateEmptyDynamicObject();
        // The coding rule is resolved against an empty hbss_rolegrp object; a null result means
        // numbers are typed by hand, so the field stays editable.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("hbss_rolegrp", roleGroup, null);
        if(Objects.isNull(codeRule)){
            getView().setEnable(Boolean.TRUE, "number");
        }else{
            getView().setEnable(Boolean.FALSE, "number");
        }
    }

    /**
     * Sets the number field's value, mandatory flag and editability.
     * @param billNoName key of the number field
     * @param number value to set, ignored if empty
     * @param isMustInput whether the field is mandatory
     * @param isEnable whether the field is editable
     */
    private void setBillNoProperty(String billNoName, String number, boolean isMustInput, boolean isEnable) {
        // The dirty flag is captured before setValue, so the flag is reset afterwards only if the
        // form was clean on entry.
        boolean isChanged = this.getView().getModel().getDataChanged();
        if (HRStringUtils.isNotEmpty(number)) {
            this.getModel().setValue(billNoName, number);
        }
        // Only a TextEdit control gets the mandatory flag changed; other control types skip it but
        // are still enabled or disabled.
        if (this.getControl(billNoName) instanceof TextEdit) {
            if (isMustInput) {
                ((TextEdit) this.getControl(billNoName)).setMustInput(true);
            } else {
                ((TextEdit) this.getControl(billNoName)).setMustInput(false);
            }
        }
        this.getView().setEnable(isEnable, billNoName);
        if (!isChanged) {
            this.getView().getModel().setDataChanged(false);
        }
    }

    private void setNumber() {
        // read the next number from the coding rule
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_rolegrp");
        DynamicObject roleGroup = serviceHelper.generateEmptyDynamicObject();
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("hbss_rolegrp", roleGroup, null);
        // Reads the next number for the rule; setBillNoProperty leaves the field unchanged if this
        // is empty, then marks it mandatory and read-only.
        String number = CodeRuleServiceHelper.readNumber(codeRule, roleGroup);
        setBillNoProperty("number", number, true, false);
    }

}
