/*
 * Drives a role creation and editing form. On initialization it loads enabled user types into the
 * roletype combo, then keeps summary labels for name, user types, property, remark and group in
 * step with field changes. For a new role it fills defaults: a previewed code-rule number, the
 * property caption and the group passed in as the groupId custom parameter. saveBaseInfo writes a
 * perm_role record, then an hbss_role record sharing its primary key, and keeps the role id in the
 * page cache so that later saves update the same role. The group picker is narrowed to groups
 * found in hbss_rolegrp.
 */
package kd.hr.hbss.formplugin.web.perm;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

public class RoleNewEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final String TB_MAIN = "tb_main";
    private static final String CB_PROPERTY = "property";
    /**
     * Combo items built from enabled bos_usertype rows, with both id and value set to the user
     * type id and the caption set to its name. It is filled in initialize and read by getRoletype,
     * and it stays null when the query returns no rows.
     */
    private List<ComboItem> propertyItems = null;

    @Override
    public void initialize() {
        // 初始化用户类型
        initinitUserTypeMulCombo();

        // Registers this plugin for item clicks on the tb_main toolbar.
        Toolbar mainToolBar = this.getControl(TB_MAIN);
        mainToolBar.addItemClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldKey = e.getProperty().getName();
        // 若当前处于第一步，回到基本信息页并隐藏上一步按钮
        if (HRStringUtils.equals("txtcounter", fieldKey)) {
            // txtcounter holds the wizard step, and 0 is the first step; saveBaseInfo sets it back
            // to 0 when a save fails, which lands here.
            int statusCounter = (Integer) getModel().getValue("txtcounter");
            if (0 == statusCounter) {
                Tab tabMain = this.getControl("tab_main");
                tabMain.activeTab("tp_baseinfo");
                this.getView().setVisible(false, "btn_laststep", "panel_roleinfo");
            }
        }

        // 角色名称
        if (HRStringUtils.equals("name", fieldKey)) {
            // Only the first change entry is read. If setting the trimmed name below fires this
            // event again with equal text, this comparison returns early, so the label and trim
            // are not redone.
            ChangeData changeData = e.getChangeSet()[0];
            String _oldValue = changeData.getOldValue().toString();
            String _newValue = changeData.getNewValue().toString();
            if (HRStringUtils.equals(_oldValue, _newValue)) {
                return;
            }

            Label label = this.getView().getControl("lbl_rolename");
            label.setText(RoleServiceHelper.getFixNumberWords(this.getModel().getValue("name")
                    .toString()));

            // The name is a locale value, so only the current-locale text is trimmed and written
            // back; for example, " HR Admin " becomes "HR Admin".
            OrmLocaleValue nameObje = (OrmLocaleValue) getModel().getValue("name");
            String name = nameObje.getLocaleValue();
            if (HRStringUtils.isNotEmpty(name)) {
                getModel().setValue("name", name.trim());
            }
        }

        // 用户类型
        if (HRStringUtils.equals("roletype", fieldKey)) {
            // getRoletype turns the stored comma-separated ids into captions. An empty result
            // hides the label, and any other result shows it.
            String roletype = this.getRoletype();
            if (HRStringUtils.isEmpty(roletype)) {
                this.getView().setVisible(false, "lbl_roletype");
            } else {
                this.getView().setVisible(true, "lbl_roletype");
            }

            Label label = this.getView().getControl("lbl_roletype");
            label.setText(roletype);
        }

        // 角色性质
        if (HRStringUtils.equals("property", fieldKey)) {
            Label label = this.getView().getControl("lbl_property");
            // The label shows the combo item's caption rather than the stored value.
            String propertyContent = this.getComboValue("property");
            label.setText(propertyContent);

            String propertyValue = (String) getModel().getValue("property");
            // A property of "0" hides the columns hypviewdetail, hypsetting and dataproperty; any
            // other value, including null, shows them.
            if (HRStringUtils.equals("0", propertyValue)) {
                this.setMemberColumnVisible(false);
            } else {
                this.setMemberColumnVisible(true);
            }
        }

        // 备注
        if (HRStringUtils.equals("remark", fieldKey)) {
            // The remark label is shown on every remark change, and a null remark is displayed as
            // empty text.
            this.getView().setVisible(true, "lbl_remark");

            Object remarkObj = getModel().getValue("remark");
            String content = Objects.isNull(remarkObj) ? "" : remarkObj.toString();
            Label label = this.getView().getControl("lbl_remark");
            label.setText(RoleServiceHelper.getFixNumberWords(content));
        }

        // 所属角色组
        if (HRStringUtils.equals("group", fieldKey)) {
            this.setGroup();
        }
    }

    /**
     * Shows the group name in lbl_group together with the separator when a group is set, and
     * clears both when it is not. It runs on group changes and after a new record receives a
     * groupId.
     */
    private void setGroup() {
        DynamicObject group = getModel().getDataEntity().getDynamicObject("group");
        if (Objects.nonNull(group)) {
            this.getView().setVisible(true, "lbl_separator");
            getModel().setValue("lbl_group", RoleServiceHelper
                    .getFixNumberWords(
                            String.valueOf(group.get("name"))
                    )
            );
        } else {
            this.getView().setVisible(false, "lbl_separator");
            getModel().setValue("lbl_group", null);
        }
    }

    private void setMemberColumnVisible(Boolean isVisible) {
        this.getView().setVisible(isVisible, "hypviewdetail", "hypsetting", "dataproperty");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // On binding, controls are only hidden here, never shown: the roletype label when roletype
        // is empty, and the member columns when property is "0".
        Object roletype = this.getModel().getValue("roletype");
        if (Objects.isNull(roletype) || HRStringUtils.isEmpty(roletype.toString())) {
            this.getView().setVisible(false, "lbl_roletype");
        }

        String property = (String) getModel().getValue("property");
        if (HRStringUtils.equals("0", property)) {
            this.setMemberColumnVisible(false);
        }
    }

    /**
     * 获取枚举组件的下拉框的数据
     */
    private String getComboValue(String ctrlId) {
        // Finds the caption for the selected value by scanning the property's combo items. An
        // unset or empty value, or a value with no matching item, yields "".
        Object value_ = getModel().getValue(ctrlId);
        String keyName = "";
        if (Objects.isNull(value_) || HRStringUtils.isEmpty((String) value_)) {
        } else {
            ComboEdit comboEdit = this.getControl(ctrlId);
            ComboProp prop = (ComboProp) comboEdit.getProperty();
            List<ValueMapItem> comboItems = prop.getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                if (HRStringUtils.equals(comboItem.getValue(), (String) value_)) {
                    keyName = comboItem.getName().toString();
                    break;
                }
            }
            return keyName;
        }

        return keyName;
    }

    private String getRoletype() {
        // Splits the stored value on commas and maps each id to its caption in propertyItems,
        // joining the captions with commas; for example, "11,12" with captions A and B gives
        // "A,B". Ids that match no item are skipped.
        Object value_ = getModel().getValue("roletype");
        StringBuilder roletype = new StringBuilder();
        if (Objects.isNull(value_) || HRStringUtils.isEmpty((String) value_)) {

        } else {
            String[] roleValarr = value_.toString().split(",");
            for (String roleValue : roleValarr) {
                for (ComboItem comboItem : this.propertyItems) {
                    if (HRStringUtils.equals(comboItem.getValue(), roleValue)) {
                        roletype.append(comboItem.getCaption()).append(',');
                        break;
                    }
                }
            }
            // Drops the comma appended after the last caption.
            return roletype.substring(0, roletype.length() - 1);
        }

        return "";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认生成编码，若配置有编码规则，则为不可修改
        String number = this.readNumber();
        // readNumber previews a number from the perm_role code rule. When one exists, it fills the
        // number field and locks it; the number actually stored is taken by getNumber during
        // saveBaseInfo.
        if (HRStringUtils.isNotEmpty(number)) {
            getModel().setValue("number", this.readNumber());
            getView().setEnable(false, "number");
        } else {
            getView().setEnable(true, "number");
        }

        // 显示角色性质
        String value = this.getComboboxKey(CB_PROPERTY);
        // Shows the caption of the property's default value.
        Label lblProperty = (Label) this.getView().getControl("lbl_property");
        lblProperty.setText(value);

        // 所属角色组
        String groupId = (String) this.getView().getFormShowParameter().getCustomParam("groupId");
        // An empty groupId or "0" means no group, so only the separator is hidden.
        if (HRStringUtils.isNotEmpty(groupId) && !HRStringUtils.equals("0", groupId)) {
            getModel().setValue("group", groupId);
            this.setGroup();
        } else {
            this.getView().setVisible(false, "lbl_separator");
        }

        // 角色名称默认为空
        getModel().setValue("name", "");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks the group field's picker so that beforeF7Select can filter it.
        BasedataEdit fieldEdit = this.getView().getControl("group");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    private String getComboboxKey(String controlId) {
        // Returns the caption of the control's current combo value. Unlike getComboValue it checks
        // only for null, and a value with no matching item yields "".
        ComboEdit combofield = this.getControl(controlId);
        Object key_ = getModel().getValue(controlId);
        String key = "";
        String value = "";
        if (Objects.nonNull(key_)) {
            key = key_.toString();
            ComboProp prop = (ComboProp) combofield.getProperty();
            List<ValueMapItem> list = prop.getComboItems();
            for (ValueMapItem item : list) {
                if (HRStringUtils.equals(key, item.getValue())) {
                    value = item.getName().toString();
                    break;
                }
            }
        }
        return value;
    }


    /**
     * 保存基本信息。
     */
    protected String saveBaseInfo() {
        // An empty role id means a new role. The new-role branch sets the creation fields and
        // the other branch sets the modify fields.
        String roleId = this.getPageCache().get("hr_perm_role_id");
        // The page cache is checked first, so after the first successful save the id stored at the
        // end of this method is reused. The model's primary key is the fallback for an existing
        // role opened for editing.
        if (StringUtils.isEmpty(roleId)) {
            roleId = (String) this.getModel().getDataEntity().getPkValue();
        }
        DynamicObject dObj = null;
        if (StringUtils.isEmpty(roleId)) {
            dObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
            dObj.set("status", "C");
            dObj.set("enable", "1");
            dObj.set("creator", RequestContext.get().getUserId());
            dObj.set("createtime", TimeServiceHelper.now());
        } else {
            // Only these fields are loaded, and they cover every field written below.
            StringBuilder sbSelField =
                    new StringBuilder("id")
                            .append(",")
                            .append("number")
                            .append(",")
                            .append("name")
                            .append(",")
                            .append("bizdomain")
                            .append(",")
                            .append("roletype")
                            .append(",")
                            .append("group")
                            .append(",")
                            .append("remark")
                            .append(",")
                            .append("modifier")
                            .append(",")
                            .append("modifytime")
                            .append(",")
                            .append("status");
            dObj = BusinessDataServiceHelper.loadSingle(roleId, "perm_role", sbSelField.toString());
            dObj.set("modifier", RequestContext.get().getUserId());
            dObj.set("modifytime", TimeServiceHelper.now());
        }

        // A new role takes a number from the code rule when one exists. Otherwise the number in
        // the form is kept.
        Object number = this.getModel().getValue("number");
        if (StringUtils.isEmpty(roleId)) {
            // getNumber takes a number from the code rule, unlike the readNumber preview shown
            // when the record was created. The saved number can therefore differ from the preview,
            // so it is written back to the form.
            String ruleNumber = this.getNumber();
            if (HRStringUtils.isNotEmpty(ruleNumber)) {
                number = ruleNumber;
                this.getModel().setValue("number", number);
            }
        }
        dObj.set("number", number);
        dObj.set("name", this.getModel().getValue("name"));
        dObj.set("roletype", this.getModel().getValue("roletype"));
        dObj.set("group", this.getModel().getValue("group"));
        dObj.set("remark", this.getModel().getValue("remark"));
        try {
            // For a new role the primary key is read from the saved object. hbss_role is written
            // only after perm_role, so it can reuse that key.
            SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[]{dObj});
            if (StringUtils.isEmpty(roleId)) {
                roleId = (String) dObj.getPkValue();
            }

            this.saveHrBaseRoleInfo(dObj);
        } catch (Exception ex) {
            // On any failure the wizard goes back to step 0, and null is returned without storing
            // the role id.
            this.getModel().setValue("txtcounter", Integer.valueOf(0));
            return null;
        }
        // This is reached only on success: it records the id in the role field and the page cache
        // and copies property into comb_func.
        this.getModel().setValue("role", roleId);
        this.getPageCache().put("hr_perm_role_id", roleId);
        this.getModel().setValue("comb_func", this.getModel().getValue("property"));
        return roleId;
    }

    private void saveHrBaseRoleInfo(DynamicObject dObj) {
        // Writes an hbss_role row whose id equals the perm_role primary key, whose property comes
        // from the form and whose rolegrp is the group just set on perm_role.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_role");
        DynamicObject permRoleDy = serviceHelper.generateEmptyDynamicObject();

        // 使用平台角色的主键
        permRoleDy.set("id", dObj.getPkValue());
        permRoleDy.set("property", this.getModel().getValue("property"));
        permRoleDy.set("rolegrp", dObj.get("group"));

        serviceHelper.saveOne(permRoleDy);
    }

    private String generateNumber(boolean isGetMode) {
        // An empty perm_role object is built to resolve the code rule. isGetMode true takes a
        // number through getNumber, and false only reads one through readNumber.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
        DynamicObject permRoleDy = serviceHelper.generateEmptyDynamicObject();

        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("perm_role", permRoleDy, null);
        if (isGetMode) {
            return CodeRuleServiceHelper.getNumber(codeRule, permRoleDy);
        } else {
            return CodeRuleServiceHelper.readNumber(codeRule, permRoleDy);
        }
    }

    /**
     * 按编码规则获取编码
     */
    private String getNumber() {
        return this.generateNumber(true);
    }

    /**
     * 按编码规则读取编码
     */
    private String readNumber() {
        return this.generateNumber(false);
    }

    /**
     * 初始化用户类型的控件
     */
    private void initinitUserTypeMulCombo() {
        // Queries the id and name of enabled bos_usertype rows, preset types first and then by
        // number, and turns each row into a combo item. When no rows come back, the combo's items
        // are left unchanged and propertyItems stays null.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{enableFilter};
        DynamicObjectCollection typeList =
                QueryServiceHelper.query(
                        "bos_usertype",
                        "id,name",
                        filters,
                        "ispreset desc,number");
        if (typeList != null && typeList.size() != 0) {
            ComboEdit userTypeField = this.getControl("roletype");
            this.propertyItems = new ArrayList<ComboItem>(typeList.size());
            for (DynamicObject obj : typeList) {
                ComboItem comboItem = new ComboItem();
                comboItem.setId(obj.getString("id"));
                comboItem.setValue(obj.getString("id"));
                comboItem.setCaption(new LocaleString(obj.getString("name")));
                propertyItems.add(comboItem);
            }

            userTypeField.setComboItems(propertyItems);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // For the group field, collects the ids of every hbss_rolegrp row ("id is not null"
        // matches all of them). It then adds an id-in filter to the picker list, so only those
        // groups can be chosen.
        String fieldKey = e.getProperty().getName();

        if (HRStringUtils.equals(fieldKey, "group")) {
            // 只显示HR角色组
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_rolegrp");
            QFilter[] filters = new QFilter[]{new QFilter("id", "is not null", null)};
            DynamicObject[] roleGrps = helper.query(filters);
            List<String> ids = Lists.newArrayListWithExpectedSize(roleGrps.length);
            for (DynamicObject roleGrp : roleGrps) {
                ids.add(roleGrp.getString("id"));
            }

            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter idFilter = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().getQFilters().add(idFilter);
        }
    }
}
