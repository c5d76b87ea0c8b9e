/*
 * Builds form layout metadata for a page where initialization items are chosen per step.
 * createLoaderPanelAp makes one step panel per entry of selectedItemMap, with a head row holding
 * an on/off checkbox and the step title and a body row holding an add button and one tag per
 * selected item, in the order InitItemUtil.queryItemSortedIds returns. In VIEW status each item
 * becomes a bordered label with its tip; in other statuses it becomes a deletable label followed
 * by a narrow tip label. Control keys join a fixed prefix with the step or item id, such as
 * flexbody_, buttonadd_ and buttonitem_, so a key stays unique only while those ids do.
 * createStepBodyFlexAp builds a single step's body panel under the same key as the loader uses.
 */
package kd.hr.hbss.formplugin.web.init.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.customControl.CustomDelLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.formplugin.web.init.dto.ItemInfo;

/**
 * description: 控件工具类
 *
 */
public class SelectItemControlApUtil {
    /**
     * Border value in width_style_color form, used for all four sides of read-only item labels.
     */
    private static final String BOTTOM_1_SOLID = "1px_solid_#e5e5e5";

    private SelectItemControlApUtil() {
        //非new对象
    }

    /**
     * 创建panelap
     */
    public static FlexPanelAp createFlexPanelAp(String key) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        // Full width, so each step panel spans the page.
        flexPanelAp.setWidth(new LocaleString("100%"));
        return flexPanelAp;
    }

    /**
     * 创建labelap
     */
    public static LabelAp createLabelAp(String key, String name) {
        LabelAp labelAp = new LabelAp();
        // Id and key are set to the same string so the control can be found by either.
        labelAp.setId(key);
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));
        return labelAp;
    }

    /**
     * createButtonap
     */
    public static ButtonAp createButtonAp(String key, String name) {
        ButtonAp buttonAp = new ButtonAp();
        buttonAp.setId(key);
        buttonAp.setKey(key);
        buttonAp.setName(new LocaleString(name));
        return buttonAp;
    }

    /**
     * 创建checkbox ap
     */
    public static FieldAp createCheckBoxAp(String key, String name) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        // Firing update events makes each toggle of the step switch reach the form's change
        // handling.
        fieldAp.setFireUpdEvt(true);
        CheckBoxField cb = new CheckBoxField();
        cb.setId(key);
        cb.setKey(key);
        cb.setName(new LocaleString(name));
        // Defaults to checked, so every step starts switched on.
        cb.setDefValue(true);
        fieldAp.setField(cb);
        return fieldAp;
    }

    /**
     * 设置步骤行样式
     */
    public static void setupStepFlexStyle(FlexPanelAp panelAp) {
        Style style = new Style();
        Border border = new Border();
        // No top border is set; the 20px top margin below separates stacked step panels.
        border.setBottom("1px_solid_#e5e5e5");
        border.setLeft("1px_solid_#e5e5e5");
        border.setRight("1px_solid_#e5e5e5");
        style.setBorder(border);
        Margin margin = new Margin();
        margin.setTop("20px");
        style.setMargin(margin);
        panelAp.setStyle(style);
    }

    /**
     * 设置头部行样式
     */
    public static void setupHeadFlexStyle(FlexPanelAp panelAp) {
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("10px");
        padding.setBottom("10px");
        padding.setLeft("20px");
        style.setPadding(padding);
        panelAp.setStyle(style);
        // Fixed 42px height with hidden overflow, so head content taller than that is clipped.
        panelAp.setHeight(new LocaleString("42px"));
        panelAp.setBackColor("#e5e5e5");
        panelAp.setOverflow("hidden");
    }

    /**
     * 设置主体行样式
     */
    public static void setupBodyFlexStyle(FlexPanelAp panelAp) {
        Style styleBody = new Style();
        Padding padding = new Padding();
        padding.setTop("20px");
        padding.setBottom("25px");
        padding.setLeft("20px");
        styleBody.setPadding(padding);
        panelAp.setStyle(styleBody);
    }

    /**
     * 设置checkbox样式
     */
    public static void setupCheckboxSwitchStyle(FieldAp fieldAp) {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("50px");
        style.setMargin(margin);
        fieldAp.setStyle(style);
        // Sized as a small switch with its title hidden; the step label beside it carries the
        // text.
        fieldAp.setWidth(new LocaleString("37px"));
        fieldAp.setHeight(new LocaleString("22px"));
        fieldAp.setShowTitle(false);
    }

    /**
     * 设置新增初始化项样式
     */
    public static void setupButtonAddStyle(ButtonAp buttonAp) {
        buttonAp.setForeColor("#007fff");
        Style styleButton = new Style();
        Border borderButton = new Border();
        borderButton.setTop("1px_dashed_#007fff");
        borderButton.setBottom("1px_dashed_#007fff");
        borderButton.setLeft("1px_dashed_#007fff");
        borderButton.setRight("1px_dashed_#007fff");
        styleButton.setBorder(borderButton);
        buttonAp.setStyle(styleButton);
    }

    /**
     * 创建可删除标签
     */
    public static CustomDelLabelAp createCustomDelLabelAp(String id, String labelname) {

        // Left-aligned 150px by 30px text in 12px grey, spaced 20px from the left and 10px from
        // the next row.
        CustomDelLabelAp customDelLabelAp = new CustomDelLabelAp();
        customDelLabelAp.setId(id);
        customDelLabelAp.setKey(id);
        customDelLabelAp.setTextAlign("flex-left");
        customDelLabelAp.setWidth(new LocaleString("150px"));
        customDelLabelAp.setHeight(new LocaleString("30px"));
        customDelLabelAp.setFontSize(12);
        customDelLabelAp.setForeColor("#666666");
        customDelLabelAp.setText(labelname);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        margin.setBottom("10px");
        style.setMargin(margin);
        customDelLabelAp.setStyle(style);
        return customDelLabelAp;
    }

    /**
     * 给可删除标签加tip
     */
    public static LabelAp createCustomDelTip(Long id, String tip) {
        // The tip is attached only when text is given; with an empty tip this label is just an
        // empty 2px placeholder.
        LabelAp labelAp = createLabelAp("buttonitemtip_" + id, "");//可删除标签按钮后的tip部分
        if (HRStringUtils.isNotEmpty(tip)) {
            Tips ctlTips = new Tips();
            ctlTips.setType("text");
            ctlTips.setShowIcon(true);
            ctlTips.setTriggerType("hover");
            ctlTips.setContent(new LocaleString(tip));
            labelAp.setCtlTips(ctlTips);
        }
        labelAp.setWidth(new LocaleString("2px"));//长度减小，不影响下面的tip
        labelAp.setHeight(new LocaleString("30px"));
        return labelAp;
    }

    /**
     * 创建默认标签
     */
    public static ButtonAp createItemButtonAp(Long id, String name) {
        // Shares the buttonitem_ key prefix with the label forms, so only one of these may
        // represent an item in a panel.
        ButtonAp buttonItemAp = createButtonAp("buttonitem_" + id, name);
        buttonItemAp.setWidth(new LocaleString("130px"));
        buttonItemAp.setHeight(new LocaleString("30px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        margin.setBottom("10px");
        style.setMargin(margin);
        buttonItemAp.setStyle(style);
        return buttonItemAp;
    }

    /**
     * 创建不可删除标签
     */
    public static LabelAp createItemLabelAp(Long id, String name, String tip) {
        // Uses the same buttonitem_ key as the deletable label, so the read-only form takes its
        // place in the panel.
        LabelAp labelAp = createLabelAp("buttonitem_" + id, name);
        if (HRStringUtils.isNotEmpty(tip)) {
            Tips ctlTips = new Tips();
            ctlTips.setType("text");
            ctlTips.setShowIcon(true);
            ctlTips.setTriggerType("hover");
            ctlTips.setContent(new LocaleString(tip));
            labelAp.setCtlTips(ctlTips);
        }
        labelAp.setWidth(new LocaleString("130px"));
        labelAp.setHeight(new LocaleString("30px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        margin.setBottom("10px");
        style.setMargin(margin);
        Border border = new Border();
        // The solid border on all sides plus padding makes the read-only item look like a tag.
        border.setBottom(BOTTOM_1_SOLID);
        border.setLeft(BOTTOM_1_SOLID);
        border.setRight(BOTTOM_1_SOLID);
        border.setTop(BOTTOM_1_SOLID);
        style.setBorder(border);
        Padding padding = new Padding();
        padding.setTop("5px");
        padding.setBottom("5px");
        padding.setRight("10px");
        padding.setLeft("10px");
        style.setPadding(padding);
        labelAp.setStyle(style);
        return labelAp;
    }

    /**
     * 创建步骤下标签区域的panelap
     */
    public static FlexPanelAp createStepBodyFlexAp(Long stepId, Set<Long> itemList, Map<Long, ItemInfo> itemInfoMap) {

        // Same flexbody_ key as the body panel in createLoaderPanelAp, yet no body style is
        // applied and items keep the given set's order instead of being sorted.
        FlexPanelAp bodyPanelAp = createFlexPanelAp("flexbody_" + stepId);

        //新增初始化项按钮
        ButtonAp buttonAddAp = createButtonAp(
                "buttonadd_" + stepId,
                ResManager.loadKDString("添加初始化项+",
                        "SelectItemControlApHelper_0",
                        "hrmp-hbss-business",
                        new Object[0]));
        setupButtonAddStyle(buttonAddAp);
        bodyPanelAp.getItems().add(buttonAddAp);

        //已选标签
        for (Long itemId : itemList) {
            // Every id in itemList must be in itemInfoMap, since its name and tip are read without
            // a null check.
            ItemInfo itemInfo = itemInfoMap.get(itemId);
            CustomDelLabelAp buttonItemAp = createCustomDelLabelAp("buttonitem_" + itemId, itemInfo.getItemName());
            // The panel receives the label's custom control Ap, not the CustomDelLabelAp wrapper.
            bodyPanelAp.getItems().add(buttonItemAp.getCustomControlAp());
            //已选标签按钮后的tip部分
            LabelAp labelItemAp = createCustomDelTip(itemId, itemInfo.getItemTip());
            bodyPanelAp.getItems().add(labelItemAp);
        }
        return bodyPanelAp;
    }

    public static FlexPanelAp createLoaderPanelAp(Map<Long, String> stepNameMap, Map<Long, ItemInfo> itemInfoMap, Map<Long, Set<Long>> selectedItemMap, OperationStatus operationStatus) {

        FlexPanelAp loaderPanelAp = new FlexPanelAp();
        loaderPanelAp.setKey("loaderPanelAp");

        // Steps are laid out in the map's iteration order, which the LinkedHashMap read from cache
        // preserves.
        for (Map.Entry<Long, Set<Long>> entry : selectedItemMap.entrySet()) {
            Long stepId = entry.getKey();
            FlexPanelAp stepPanelAp = createFlexPanelAp("flexstep_" + stepId);
            setupStepFlexStyle(stepPanelAp);

            //添加头部布局
            FlexPanelAp headPanelAp = createFlexPanelAp("flexhead_" + stepId);
            setupHeadFlexStyle(headPanelAp);

            //添加主体布局
            FlexPanelAp bodyPanelAp = createFlexPanelAp("flexbody_" + stepId);
            setupBodyFlexStyle(bodyPanelAp);

            // The head row is added before the body row, so the title sits above the item tags.
            stepPanelAp.getItems().add(headPanelAp);
            stepPanelAp.getItems().add(bodyPanelAp);

            //checkbox开关(默认选中)
            FieldAp checkboxSwitchAp = createCheckBoxAp("checkboxswitch_" + stepId, "");
            setupCheckboxSwitchStyle(checkboxSwitchAp);

            //步骤行的标签
            String stepLableStr = ResManager.loadKDString("步骤：",
                    "SelectItemControlApHelper_1",
                    "hrmp-hbss-business",
                    new Object[0]);
            // The step name is looked up by id; string concatenation renders a missing name as the
            // text null.
            LabelAp stepLabelAp = createLabelAp("labelstep_" + stepId, stepLableStr + stepNameMap.get(stepId));
            stepLabelAp.setFontSize(16);
            headPanelAp.getItems().add(checkboxSwitchAp);
            headPanelAp.getItems().add(stepLabelAp);

            //新增初始化项按钮
            ButtonAp buttonAddAp = createButtonAp(
                    "buttonadd_" + stepId,
                    ResManager.loadKDString("添加初始化项+",
                            "SelectItemControlApHelper_0",
                            "hrmp-hbss-business",
                            new Object[0]));

            setupButtonAddStyle(buttonAddAp);
            bodyPanelAp.getItems().add(buttonAddAp);

            //已选标签
            buildSelectedItem(itemInfoMap, operationStatus, entry, bodyPanelAp);
            loaderPanelAp.getItems().add(stepPanelAp);
        }
        return loaderPanelAp;
    }

    private static void buildSelectedItem(Map<Long, ItemInfo> itemInfoMap, OperationStatus operationStatus, Map.Entry<Long, Set<Long>> stepItemListEntry, FlexPanelAp bodyPanelAp) {
        Set<Long> itemList = stepItemListEntry.getValue();
        // Items are laid out in the order InitItemUtil.queryItemSortedIds returns, not the cached
        // set order.
        LinkedHashSet<Long> sortedItemIdSet = InitItemUtil.queryItemSortedIds(itemList);

        for (Long itemId : sortedItemIdSet) {
            ItemInfo itemInfo = itemInfoMap.get(itemId);
            // operationStatus must not be null; VIEW gives a read-only label with its tip
            // attached, any other status gives a deletable label plus a separate tip label.
            if (operationStatus.equals(OperationStatus.VIEW)) {
                LabelAp labelItemAp = createItemLabelAp(itemId, itemInfo.getItemName(), itemInfo.getItemTip());
                bodyPanelAp.getItems().add(labelItemAp);
            } else {
                CustomDelLabelAp buttonItemAp = createCustomDelLabelAp("buttonitem_" + itemId, itemInfo.getItemName());
                bodyPanelAp.getItems().add(buttonItemAp.getCustomControlAp());
                LabelAp labelItemAp = createCustomDelTip(itemId, itemInfo.getItemTip());
                bodyPanelAp.getItems().add(labelItemAp);
            }
        }
    }
}
