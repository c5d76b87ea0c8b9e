/*
 * Shows a two-column comparison of an organisation's management-strategy history. afterBindData
 * loads the chosen history record, fetches the versions for the same org team and creation time,
 * and passes the earlier version (if any) as the left side and the later one as the right side.
 * Entry rows from both sides are keyed by transCollectionToMap and matched. Only new or changed
 * rows are rendered as pairs of flex panels, with changed values on the right drawn in green.
 * Subclasses supply the entity name, the field lists, the entry key and the row title field.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbss.bussiness.servicehelper.StrategyServiceHelper;

public abstract class ChangeRecordPlugin extends HRDynamicFormBasePlugin implements ClickListener {

    /**
     * Runs after data binding, so the form's custom parameters are available and the
     * leftpanel/rightpanel containers already exist when controls are added to them.
     */
    @Override
    public void afterBindData(final EventObject e) {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        // The opener (ManageStrategyServiceHelper.doShowChangeDetailForm) passes the record id as
        // "strategyId". A missing value or non-numeric text throws here, before anything is loaded.
        final Long strategyId = Long.parseLong(parameter.getCustomParam("strategyId").toString());
        // Only the head fields are read here; createtime and orgteam.id locate the sibling
        // versions in the next query.
        final DynamicObject dynObj =
            StrategyServiceHelper.getManageStrategyHisById(getEntityName(), getSelectHeadFields(), strategyId);
        final Date createtime = dynObj.getDate("createtime");
        final Long orgId = dynObj.getLong("orgteam.id");
        // The full field list is used here because the entry rows and their ".name" values are
        // needed for the comparison.
        final DynamicObject[] dynObjArray = StrategyServiceHelper.getManageStrategyHis(getEntityName(), orgId,
            getSelectFields(), createtime);
        final String s = SerializationUtils.toJsonString(dynObjArray);
        System.out.println(s);
        // One record means there is no earlier version, so the left column stays empty. With two
        // records, element 1 is treated as the earlier version and element 0 as the later one. Any
        // other count renders nothing.
        if (dynObjArray.length == 1) {
            this.setManageStrategyChangeDetail(null, dynObjArray[0]);
        } else if (dynObjArray.length == 2) {
            this.setManageStrategyChangeDetail(dynObjArray[1], dynObjArray[0]);
        }
    }

    /**
     * leftStrategy may be null when there is no earlier version. rightStrategy must not be null,
     * because its entry collection is read unconditionally.
     */
    private void setManageStrategyChangeDetail(final DynamicObject leftStrategy, final DynamicObject rightStrategy) {
        DynamicObjectCollection leftEntryCol = null;
        if (leftStrategy != null) {
            leftEntryCol = leftStrategy.getDynamicObjectCollection("entryentity");
        }
        final DynamicObjectCollection rightEntryCol = rightStrategy.getDynamicObjectCollection("entryentity");
        this.putEntryChangeDetail(leftEntryCol, rightEntryCol);
    }

    /**
     * 创建左边和右边的分录面板
     */
    private void putEntryChangeDetail(final DynamicObjectCollection leftEntryCol,
        final DynamicObjectCollection rightEntryCol) {
        // The two outer columns are vertical stacks. Each entry pair is appended to both at the
        // same time, so the row panels line up by position.
        final FlexPanelAp leftFlexPanel = new HRFlexPanelAp.Builder("leftbigEntryPanel").setGrow(0).setShrink(1)
            .setJustifyContent("flex-start").setAlignItems("stretch").setDirection("column").setAlignSelf("stretch")
            .setMarginBottom("10px").build();
        final FlexPanelAp rightFlexPanel = new HRFlexPanelAp.Builder("rightbigEntryPanel").setGrow(0).setShrink(1)
            .setJustifyContent("flex-start").setAlignItems("stretch").setDirection("column").setAlignSelf("stretch")
            .setMarginBottom("10px").build();
        Map<Object, DynamicObject> leftMap = null;
        if (leftEntryCol != null) {
            leftMap = this.transCollectionToMap(leftEntryCol);
        }
        final Map<Object, DynamicObject> rightMap = this.transCollectionToMap(rightEntryCol);

        // Only the rows of the later version are iterated. A key that exists only on the left
        // produces no panel.
        for (final Iterator<Map.Entry<Object, DynamicObject>> iterator = rightMap.entrySet().iterator(); iterator
            .hasNext();) {
            final Map.Entry<Object, DynamicObject> next = iterator.next();
            final Object key = next.getKey();
            final DynamicObject rightStrategyInfo = next.getValue();
            FlexPanelAp[] entryPanels;
            // leftEntryCol is checked before leftMap because leftMap stays null when there is no
            // earlier version.
            if (leftEntryCol != null && leftMap.get(key) != null) {
                final DynamicObject leftStrategyInfo = leftMap.get(key);
                // Matched rows whose compared names are all equal are skipped, so the view lists
                // only additions and changes.
                if (!this.hasDiff(leftStrategyInfo, rightStrategyInfo)) {
                    continue;
                }
                entryPanels = this.createEntryPanel(leftStrategyInfo, rightStrategyInfo);
            } else {
                entryPanels = this.createEntryPanel(null, rightStrategyInfo);
            }
            leftFlexPanel.getItems().add(entryPanels[0]);
            rightFlexPanel.getItems().add(entryPanels[1]);
        }
        this.setFlexApToPanel("leftpanel", leftFlexPanel);
        this.setFlexApToPanel("rightpanel", rightFlexPanel);

    }

    /**
     * Compares the ".name" path of every configured entry field and stops at the first difference.
     * With an empty field array it returns false, which hides every matched row.
     */
    private boolean hasDiff(final DynamicObject leftDy, final DynamicObject rightDy) {
        final String[] entryFieldArray = this.getEntryFieldArray();
        for (int i = 0; i < entryFieldArray.length; i++) {
            final String leftFieldValue = leftDy.getString(entryFieldArray[i] + ".name");
            final String rightFieldValue = rightDy.getString(entryFieldArray[i] + ".name");
            if (!HRStringUtils.equals(leftFieldValue, rightFieldValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * EmpChangeRecordPlugin overrides this to index entry rows by business field id.
     * putEntryChangeDetail matches left and right rows by these keys.
     */
    protected Map<Object, DynamicObject> transCollectionToMap(final DynamicObjectCollection entryCol) {
        return null;
    }

    /**
     * Returns exactly two panels: [0] for the earlier version and [1] for the later one. Both hold
     * one field row per entry field, so the two columns stay aligned row by row.
     */
    protected FlexPanelAp[] createEntryPanel(final DynamicObject leftStrategyInfo,
        final DynamicObject rightStrategyInfo) {
        final String[] entryFieldArray = this.getEntryFieldArray();
        final String[] entryFieldAliasArray = this.getEntryFieldAliasArray();
        FlexPanelAp leftEntryPanelAp =
            new HRFlexPanelAp.Builder("leftflexcontext").setGrow(0).setShrink(1).setJustifyContent("flex-start")
                .setAlignItems("stretch").setDirection("column").setAlignSelf("stretch").setMarginTop("10px")
                .build();
        FlexPanelAp rightEntryPanelAp =
            new HRFlexPanelAp.Builder("rightflexcontext").setGrow(0).setShrink(1).setJustifyContent("flex-start")
                .setAlignItems("stretch").setDirection("column").setAlignSelf("stretch").setMarginTop("10px")
                .build();
        // The title row is added on the left only when an earlier row exists. On the right it is
        // always added.
        final String titelField = this.getTitleField();
        if (leftStrategyInfo != null) {
            leftEntryPanelAp.getItems()
                .add(this.createTitlePanel(titelField, leftStrategyInfo.getString(titelField), "right"));
        }
        rightEntryPanelAp.getItems()
            .add(this.createTitlePanel(titelField, rightStrategyInfo.getString(titelField), "right"));

        for (int i = 0; i < entryFieldArray.length; i++) {
            String leftFieldValue = null;
            FlexPanelAp leftPanel;
            if (leftStrategyInfo != null) {
                leftFieldValue = leftStrategyInfo.getString(entryFieldArray[i] + ".name");
                leftPanel = this.createFieldPanel(entryFieldArray[i], i, entryFieldAliasArray[i], leftFieldValue, true,
                    false);
            } else {
                // A blank placeholder row keeps the left column the same height as the right when
                // the row is new.
                leftPanel = this.createFieldPanel(null, i, null, null, true, false);
            }
            leftEntryPanelAp.getItems().add(leftPanel);

            // 右边对比左边，判断字段值是否有变化
            final String rightFieldValue = rightStrategyInfo.getString(entryFieldArray[i] + ".name");
            // leftFieldValue stays null when there is no earlier row, so a new row's values are
            // compared against null.
            boolean isDiff = false;
            if (!HRStringUtils.equals(leftFieldValue, rightFieldValue)) {
                isDiff = true;
            }
            final FlexPanelAp rightPanel = this.createFieldPanel(entryFieldArray[i], i, entryFieldAliasArray[i],
                rightFieldValue, false, isDiff);
            rightEntryPanelAp.getItems().add(rightPanel);
        }
        final FlexPanelAp[] flexPanelAps = new FlexPanelAp[2];
        flexPanelAps[0] = leftEntryPanelAp;
        flexPanelAps[1] = rightEntryPanelAp;
        return flexPanelAps;
    }

    private FlexPanelAp createTitlePanel(final String key, final String alias, final String textAlign) {
        final FlexPanelAp fieldPanel =
            new HRFlexPanelAp.Builder("fieldPanel").setGrow(0).setShrink(1).setJustifyContent("flex-start")
                .setAlignItems("stretch").setDirection("row").setAlignSelf("stretch").setMarginTop("10px")
                .setMarginLeft("10px").build();
        final LabelAp title = this.createLabel(key, alias, textAlign, "120px", "#FC8555");
        fieldPanel.getItems().add(title);
        return fieldPanel;
    }

    /**
     * Builds label, colon and value labels in a row. For example, field "entrydefstrategy" at
     * index 0 gives label key "entrydefstrategy0" and value key "entrydefstrategy0_v". With a null
     * fieldName, Java string concatenation produces keys starting with "null".
     */
    private FlexPanelAp createFieldPanel(final String fieldName, final int index, final String alias,
        final String fieldValue, final boolean isChangeBefore, final boolean isDiff) {
        final FlexPanelAp fieldPanel =
            new HRFlexPanelAp.Builder("fieldPanel" + index).setGrow(0).setShrink(1).setJustifyContent("flex-start")
                .setAlignItems("stretch").setDirection("row").setAlignSelf("stretch").setMarginTop("10px")
                .setMarginLeft("10px").build();
        LabelAp labelAp = this.createLeftLabel(fieldName + index, alias, "right", isChangeBefore, false);
        fieldPanel.getItems().add(labelAp);
        labelAp = this.createColonLabel("", ":", "", isChangeBefore, isDiff);
        // Placeholder rows get an empty separator instead of ":", so they show no text at all.
        if (fieldName == null) {
            labelAp = this.createColonLabel("", "", "", isChangeBefore, isDiff);
        }
        fieldPanel.getItems().add(labelAp);
        labelAp = this.createRightLabel(fieldName + index + "_v", fieldValue, "left", isChangeBefore, isDiff);
        fieldPanel.getItems().add(labelAp);
        return fieldPanel;
    }

    /**
     * The three wrappers differ only in width: 10px for the colon, 80px for the field label and
     * 200px for the value.
     */
    private LabelAp createColonLabel(final String key, final String name, final String textAlign,
        final boolean isChangeBefore, final boolean isDiff) {
        return this.createLabel(key, name, textAlign, isChangeBefore, isDiff, "10px");
    }

    private LabelAp createLeftLabel(final String key, final String name, final String textAlign,
        final boolean isChangeBefore, final boolean isDiff) {
        return this.createLabel(key, name, textAlign, isChangeBefore, isDiff, "80px");
    }

    private LabelAp createRightLabel(final String key, final String name, final String textAlign,
        final boolean isChangeBefore, final boolean isDiff) {
        return this.createLabel(key, name, textAlign, isChangeBefore, isDiff, "200px");
    }

    private LabelAp createLabel(final String key, final String name, final String textAlign,
        final boolean isChangeBefore, final boolean isDiff, final String width) {
        String foreColor = "#000000";
        // Only right-side (later) labels that differ turn green (#26B175); every left-side label
        // stays black, whatever isDiff is.
        if (isDiff && !isChangeBefore) {
            foreColor = "#26B175";
        }
        return this.createLabel(key, name, textAlign, width, foreColor);
    }

    /**
     * Shared label builder. Title rows call it directly with width 120px and colour #FC8555.
     */
    private LabelAp createLabel(final String key, final String name, final String textAlign, final String width,
        final String foreColor) {
        final LabelAp label =
            new HRLabelAp.Builder(key).setName(name).setTextAlign(textAlign).setFontSize(12).setForeColor(foreColor)
                .setMarginLeft("2px").setMarginRight("2px").setWidth(new LocaleString(width)).build();
        return label;
    }

    /**
     * Converts the designed panel into runtime controls and appends them to the existing
     * container. It then indexes the container's items so the new keys are registered, and pushes
     * the new metadata for that panel to the client.
     */
    private void setFlexApToPanel(final String panel, final FlexPanelAp flexPanel) {
        final Container container = this.getView().getControl(panel);
        final List<Control> controls = flexPanel.buildRuntimeControl().getItems();
        container.getItems().addAll(controls);
        this.getView().createControlIndex(container.getItems());
        this.getView().updateControlMetadata(panel, flexPanel.createControl());
    }

    /**
     * Joins head fields, entry fields, entry key fields and then "createtime", in that order, into
     * one comma-separated select list.
     */
    private String getSelectFields() {
        final String[] headFieldArray = this.getHeadFieldArray();
        final String[] entryFieldArray = this.getEntryFieldArray();
        final String[] entrykey = this.getEntryKey();
        String[] tempArray = (String[])ArrayUtils.addAll(headFieldArray, entryFieldArray);
        tempArray = (String[])ArrayUtils.addAll(tempArray, entrykey);
        tempArray = (String[])ArrayUtils.addAll(tempArray, new String[] {"createtime"});
        return HRStringUtils.arrayToString(tempArray, ",");
    }

    private String getSelectHeadFields() {
        return HRStringUtils.arrayToString(this.getHeadFieldArray(), ",");
    }

    /**
     * Looks up each entry field's display name in the entity metadata. The result has the same
     * order and length as getEntryFieldArray, which createEntryPanel relies on when indexing both
     * arrays with i.
     */
    private String[] getEntryFieldAliasArray() {
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityName());
        final Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        final String[] entryFieldArray = this.getEntryFieldArray();
        final String[] entryFieldAlias = new String[entryFieldArray.length];
        int index = 0;
        for (final String entryField : entryFieldArray) {
            final IDataEntityProperty property = allFields.get(entryField);
            entryFieldAlias[index++] = property.getDisplayName().getLocaleValue();
        }
        return entryFieldAlias;
    }

    /**
     * History entity queried for both the selected record and its sibling versions.
     */
    protected abstract String getEntityName();

    protected abstract String[] getHeadFieldArray();

    /**
     * Entry fields compared between versions. hasDiff and createEntryPanel read each one as field
     * + ".name".
     */
    protected abstract String[] getEntryFieldArray();

    protected abstract String[] getEntryKey();

    /**
     * Field whose value heads each row pair in both columns.
     */
    protected abstract String getTitleField();
}
