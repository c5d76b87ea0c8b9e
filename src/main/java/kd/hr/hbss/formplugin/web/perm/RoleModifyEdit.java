/*
 * Backs a form for editing an existing role whose id arrives as the roleId custom parameter. It
 * reads the role from two stores, perm_role for the base fields and hbss_role for the property,
 * and fills the form. It then checks name edits and asks the user to confirm property edits,
 * writing both stores back on save. The page cache carries shared state: validateStatus gates
 * saving, and propertyOldValue plus revert let a cancelled property change be rolled back without
 * a second prompt. Closing asks for confirmation only when the model has unsaved changes.
 */
package kd.hr.hbss.formplugin.web.perm;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * Also serves as the F7 listener for the group field, so the group picker only lists ids found in
 * hbss_rolegrp.
 */
public class RoleModifyEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Keys of the main toolbar and its close and save items, matched in registerListener,
     * beforeItemClick and itemClick.
     */
    private static final String TB_MAIN = "toolbarap";
    private static final String BAR_CLOSE = "bar_close";
    private static final String BAR_SAVE = "bar_save";

    @Override
    public void initialize() {
        // Replaces the roletype combo items with the enabled user types before any role data is
        // shown.
        initinitUserTypeMulCombo();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Loaded data counts as valid, so an unedited role can be saved until a name check sets
        // the status to "0".
        showRoleInfo();
        // 0:校验不通过 1:校验通过
        getPageCache().put("validateStatus", "1");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only property and name changes get extra handling; every other field passes through with
        // just the base behaviour.
        switch (fieldKey) {
            case "property":
                rolePropertyChanged(e);
                break;
            case "name":
                nameChanged(e);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation on each property change, except the one made by a cancel. Trace: the
     * user changes "1" to "0", so propertyOldValue becomes "1" and a prompt shows. On Cancel,
     * handlePropertyChange sets revert and writes "1" back, and that change arrives here with
     * newVal "1" equal to the cached value and revert set. The two cache entries are then removed
     * and no second prompt appears.
     */
    private void rolePropertyChanged(PropertyChangedArgs e) {
        // The model already holds the new value here, so this is the caption of the option just
        // chosen, used in the prompt text.
        String propertyName = getComboValue("property");
        ChangeData changeData = e.getChangeSet()[0];
        String oldVal = changeData.getOldValue().toString();
        String newVal = changeData.getNewValue().toString();
        HRPageCache cache = new HRPageCache(this.getView());
        String oldValue = cache.get("propertyOldValue", String.class);
        String revert = cache.get("revert", String.class);
        if (HRStringUtils.equals(newVal, oldValue) && HRStringUtils.isNotEmpty(revert)) {
            cache.remove("propertyOldValue");
            cache.remove("revert");
            return;
        }
        cache.put("propertyOldValue", oldVal);
        StringBuilder msg = new StringBuilder();
        // Switching to "0" warns that members' custom data ranges in this role will stop applying;
        // any other value gets a plain "confirm change to <caption>" prompt.
        if (HRStringUtils.equals(newVal, "0")) {
            msg.append(
                ResManager.loadKDString("修改后角色成员在本角色内自定义的数据范围将失效，确认继续修改？",
                    "RoleModifyEdit_0", "hrmp-hbss-formplugin"));
        } else {
            msg.append(ResManager.loadKDString("确认变更为：", "RoleModifyEdit_1", "hrmp-hbss-formplugin"))
                .append(propertyName).append('？');
        }
        // The callback id must match the case in confirmCallBack that routes the answer to
        // handlePropertyChange.
        ConfirmCallBackListener confirmListener =
            new ConfirmCallBackListener("callBackPropertyChange", this);
        this.getView().showConfirm(msg.toString(), MessageBoxOptions.OKCancel, confirmListener);
    }

    /**
     * Three outcomes, each recorded in validateStatus for beforeItemClick. An empty name in the
     * current locale gives an error and "0". A name that checkNameExist reports as free for this
     * roleId gives a success tip and "1". Any other name is taken as a duplicate, giving an error
     * and "0".
     */
    private void handleNameChanged() {
        OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
        FieldTip tip = null;
        String roleId = (String)this.getView().getFormShowParameter().getCustomParam("roleId");
        String msg = "角色名称已存在";
        if (HRStringUtils.isEmpty(name.getLocaleValue())) {
            msg = "角色名称不能为空";
            tip = this.showValidatTip(Boolean.FALSE, msg, "name");
            this.getPageCache().put("validateStatus", "0");
        } else if (!RoleServiceHelper.checkNameExist(roleId, name.getLocaleValue())) {
            tip = this.showValidatTip(Boolean.TRUE, null, "name");
            this.getPageCache().put("validateStatus", "1");
        } else {
            tip = this.showValidatTip(Boolean.FALSE, msg, "name");
            this.getPageCache().put("validateStatus", "0");
        }
        this.getView().showFieldTip(tip);
    }

    /**
     * isHide true builds a success tip with no text. False sets the message and also pops a
     * notification right away. The caller still has to show the returned tip.
     */
    private FieldTip showValidatTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
            this.getView().showTipNotification(msg);
        }
        return fieldTip;
    }

    /**
     * Old and new values hold one entry per language. The entry for the request's locale is found
     * in the old list, and the new entry is read at the same index. If no locale matches, both
     * stay null and compare equal, so nothing is validated.
     */
    private void nameChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        String local = RequestContext.get().getLang().getLocale().toString();
        LocaleDynamicObjectCollection oldValues =
            (LocaleDynamicObjectCollection)changeData.getOldValue();
        LocaleDynamicObjectCollection newValues =
            (LocaleDynamicObjectCollection)changeData.getNewValue();
        String oldValue = null;
        String newValue = null;
        for (int i = 0; i < oldValues.size(); i++) {
            DynamicObject tempOld = (DynamicObject)oldValues.get(i);
            if (HRStringUtils.equals(tempOld.getString("localeid"), local)) {
                DynamicObject tempNew = (DynamicObject)newValues.get(i);
                oldValue = tempOld.getString("name");
                newValue = tempNew.getString("name");
                break;
            }
        }
        // An edit that leaves the current language's text unchanged, such as one to another
        // language only, skips trimming and the name check.
        if (HRStringUtils.equals(oldValue, newValue)) {
            return;
        }
        // Writes back the trimmed string form of the name before the duplicate check, so
        // surrounding spaces do not make a name look new.
        String name = this.getModel().getValue("name").toString();
        this.getModel().setValue("name", name.trim());
        handleNameChanged();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBack = e.getCallBackId();
        int result = e.getResult().getValue();
        // Routes each confirm dialog's answer by the callback id given when it was opened; unknown
        // ids are ignored.
        switch (callBack) {
            case "callBackPropertyChange":
                handlePropertyChange(result);
                break;
            case "callBackLeaving":
                handleLeaving(result);
                break;
            default:
                break;
        }
    }

    private void handleLeaving(int result) {
        // Only Yes closes the form; No leaves it open with its edits intact.
        if (result == MessageBoxResult.Yes.getValue()) {
            this.getView().close();
        }
    }

    private void handlePropertyChange(int result) {
        HRPageCache cache = new HRPageCache(this.getView());
        // OK needs no action, since the new value stays and the stale propertyOldValue is
        // overwritten by the next change. Cancel sets revert first so the write-back is recognised
        // in rolePropertyChanged.
        if (result == MessageBoxResult.Cancel.getValue()) {
            String property = cache.get("propertyOldValue", String.class);
            cache.put("revert", "true");
            this.getModel().setValue("property", property);
        }
    }

    /**
     * Returns the caption of the selected option, or "" when the value is null or empty or matches
     * no item. For example, a value of "0" returns the name of the item whose value is "0".
     */
    private String getComboValue(String ctrlId) {
        Object value = this.getModel().getValue(ctrlId);
        String keyName = "";
        if (Objects.isNull(value) || HRStringUtils.isEmpty((String)value)) {
            return keyName;
        }
        ComboEdit comboEdit = (ComboEdit)this.getControl(ctrlId);
        ComboProp prop = (ComboProp)comboEdit.getProperty();
        List<ValueMapItem> comboItems = prop.getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            if (HRStringUtils.equals(comboItem.getValue(), (String)value)) {
                keyName = comboItem.getName().toString();
                break;
            }
        }
        return keyName;
    }

    private String getRoleId() {
        return (String)this.getView().getFormShowParameter().getCustomParam("roleId");
    }

    /**
     * Base fields come from the perm_role record and the property from the hbss_role record, both
     * looked up by the same roleId.
     */
    private void showRoleInfo() {
        String roleId = getRoleId();
        HRBaseServiceHelper bosRoleHelp = new HRBaseServiceHelper("perm_role");
        HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hbss_role");
        // 角色信息
        DynamicObject roleObj = bosRoleHelp.queryOne(roleId);
        DynamicObject hrRoleObj = hrRoleHelper.queryOne(roleId);
        this.getModel().setValue("number", roleObj.get("number"));
        this.getModel().setValue("name", roleObj.get("name"));
        this.getModel().setValue("roletype", roleObj.get("roletype"));
        this.getModel().setValue("group", roleObj.get("group"));
        this.getModel().setValue("remark", roleObj.get("remark"));

        this.getModel().setValue("property",
            hrRoleObj.get("property"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooking the group control routes its picker to beforeF7Select; hooking the toolbar
        // routes clicks to beforeItemClick and itemClick.
        BasedataEdit fieldEdit = (BasedataEdit)this.getView().getControl("group");
        fieldEdit.addBeforeF7SelectListener(this);
        Toolbar mainToolBar = (Toolbar)this.getControl(TB_MAIN);
        mainToolBar.addItemClickListener(this);
    }

    /**
     * Adds a failing tip for the field and always returns false, which marks the name invalid for
     * the caller.
     */
    private boolean getTip(List<FieldTip> list, String msg, String fieldName) {
        FieldTip fieldTip = this.showValidatTip(false, msg, fieldName);
        list.add(fieldTip);
        boolean nameValidate = false;
        return nameValidate;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if (HRStringUtils.equals(key, BAR_SAVE)) {
            boolean nameValidate = true;
            List<FieldTip> list = Lists.newArrayListWithExpectedSize(3);
            OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
            if (HRStringUtils.isEmpty(name.getLocaleValue())) {
                String msg = ResManager.loadKDString("角色名称不能为空", "RoleFuntionNewAssignEdit_1",
                    "hrmp-hbss-formplugin");
                nameValidate = getTip(list, msg, "name");
                this.getView().showFieldTips(list);
            }

            String validateStatus = this.getPageCache().get("validateStatus");
            if (!HRStringUtils.equals(validateStatus, "1") || !nameValidate) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // Case order does not affect matching; BAR_SAVE is the last case, so it needs no break.
        switch (key) {
            case BAR_CLOSE:
                checkDataChanged();
                break;
            default:
                break;
            case BAR_SAVE:
                saveBaseInfo();
        }
    }

    private void checkDataChanged() {
        // With unsaved changes the user gets a Yes/No prompt answered through callBackLeaving;
        // otherwise the close operation runs at once.
        if (this.getModel().getDataChanged()) {
            ConfirmCallBackListener confirmListener =
                new ConfirmCallBackListener("callBackLeaving", this);
            this.getView().showConfirm(
                ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleModifyEdit_2",
                    "hrmp-hbss-formplugin"),
                MessageBoxOptions.YesNo, confirmListener);
            return;
        }
        this.getView().invokeOperation("close");
    }

    /**
     * Reloads the perm_role record rather than trusting form state. It stops with an error when
     * the role is gone or the name's locale value is null, then copies the form fields, saves both
     * stores and closes the form.
     */
    protected void saveBaseInfo() {
        String roleId = (String)this.getView().getFormShowParameter().getCustomParam("roleId");
        HRBaseServiceHelper bosRoleHelp = new HRBaseServiceHelper("perm_role");
        DynamicObject dObj = bosRoleHelp.queryOne(roleId);
        if (Objects.isNull(dObj)) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("角色不存在", "RoleModifyEdit_3",
                    "hrmp-hbss-formplugin"));
            return;
        }
        OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
        // Empty names are already blocked in beforeItemClick; this catches only a null locale
        // value.
        if (Objects.isNull(name.getLocaleValue())) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("角色名称不能为空", "RoleModifyEdit_4",
                    "hrmp-hbss-formplugin"));
            return;
        }
        // 更新bos表，然后推送到hr表
        dObj.set("modifier", RequestContext.get().getUserId());
        dObj.set("modifytime", TimeServiceHelper.now());
        dObj.set("number", this.getModel().getValue("number"));
        dObj.set("name", this.getModel().getValue("name"));

        dObj.set("roletype",
            this.getModel().getValue("roletype"));
        dObj.set("group", this.getModel().getValue("group"));
        dObj.set("remark", this.getModel().getValue("remark"));

        bosRoleHelp.saveOne(dObj);
        // Runs after perm_role is saved and is keyed by the id of the record just saved.
        saveHrBaseRoleInfo(dObj);
        this.getView()
            .showSuccessNotification(ResManager.loadKDString("保存成功", "RoleModifyEdit_6",
                "hrmp-hbss-formplugin"), 3000);
        this.getView().close();
    }

    /**
     * The stored hbss_role property is compared with the form value, not with the value shown when
     * the form opened. A net change from "1" to "0" calls setRoleMemberDataProp before saving,
     * which matches the warning in rolePropertyChanged. Toggling "1" to "0" and back to "1" makes
     * no call.
     */
    private void saveHrBaseRoleInfo(DynamicObject dObj) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_role");
        DynamicObject permRoleDy = serviceHelper.queryOne(dObj.get("id"));
        String property = (String)this.getModel().getValue("property");
        String dbProperty = permRoleDy.getString("property");

        if (HRStringUtils.equals(dbProperty, "1")
            && HRStringUtils.equals(property, "0")) {
            RoleServiceHelper.setRoleMemberDataProp(dObj.getString("id"),
                this.getView());
        }
        permRoleDy.set("id", dObj.getPkValue());
        permRoleDy.set("property",
            this.getModel().getValue("property"));
        // Keeps rolegrp in step with the group just written to perm_role.
        permRoleDy.set("rolegrp", dObj.get("group"));
        serviceHelper.saveOne(permRoleDy);
    }

    /**
     * 初始化用户类型ComboEdit控件
     */
    private void initinitUserTypeMulCombo() {
        // Enabled user types come first by ispreset descending, then by number. Each id serves as
        // both item id and value, and an empty result leaves the existing items unchanged.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[] {enableFilter};
        DynamicObjectCollection typeList =
            QueryServiceHelper.query("bos_usertype", "id,name", filters, "ispreset desc,number");
        if (typeList == null || typeList.size() == 0) {
            return;
        }
        ComboEdit userTypeField = (ComboEdit)this.getControl("roletype");
        List<ComboItem> propertyItems = new ArrayList<ComboItem>(typeList.size());
        for (DynamicObject obj : typeList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setId(obj.getString("id"));
            comboItem.setValue(obj.getString("id"));
            comboItem.setCaption(new LocaleString(obj.getString("name")));
            propertyItems.add(comboItem);
        }
        userTypeField.setComboItems(propertyItems);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, "group")) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_rolegrp");
            QFilter[] filters = new QFilter[] {QFilter.isNotNull("id")};
            DynamicObject[] roleGrps =
                helper.queryOriginalArray("id", filters);

            List<String> ids = Lists.newArrayListWithExpectedSize(roleGrps.length);
            for (DynamicObject roleGrp : roleGrps) {
                ids.add(roleGrp.getString("id"));
            }

            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            QFilter idFilter = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().getQFilters().add(idFilter);
        }
    }
}
