/*
 * Drives the template-setting list for one initialization plan, whose id arrives as the custom
 * parameter targetPlanId and is read in initialize. beforeBindData fills the header with the plan
 * name, finish date, business apps and up to 30 avatars of the assigned users. Clicking
 * "settemplate" on a step opens a modal import-template picker. Its callback stores the choice per
 * step id in the page cache and reloads the template names and standard templates that packageData
 * uses to render the rows. The donothing_save operation writes every cached choice to
 * t_hbss_initplanitem in one transaction, sets the plan's import-template status, clears the cache
 * and refreshes this list and its parent.
 */
package kd.hr.hbss.formplugin.web.init;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRImageAp;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.hr.hbss.common.constants.InitConstants;
import kd.hr.hbss.formplugin.web.init.util.SelectItemControlApUtil;

/**
 * 设置模板动态表单列表
 *
 */
public class PlanItemTemplateBillList extends HRCoreBaseBillList {

    /**
     * Records the IOException from cache parsing and any error raised during the save transaction.
     */
    private static final Log LOGGER = LogFactory.getLog(PlanItemTemplateBillList.class);
    // 已选择导入模板的缓存标识
    public static final String CACHE_ITEM_TEMPLATE_MAP = "itemTemplateMap";
    // 工具栏上的保存按钮
    public static final String BAR_SAVE = "bar_save";
    //完成操作保存按钮操作标识
    public static final String DONOTHING_SAVE = "donothing_save";

    // 计划ID
    private long planId;

    /**
     * Must run before any save, because the batch update uses planId as the fid parameter. A
     * missing targetPlanId fails on the unboxing cast.
     */
    @Override
    public void initialize() {

        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        planId = (long) showParameter.getCustomParam("targetPlanId");

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts rows by step index and then by item index, so the items of one step stay together
        // in step order.
        e.setOrderBy("itemid.stepid.index asc,itemid.index asc");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Reads the plan id again from the show parameter, the same way initialize does.
        long planId = (long) showParameter.getCustomParam("targetPlanId");

        // Loads only the header fields; the business apps and the assigned users are multi-value
        // collections.
        DynamicObject planDyno = new HRBaseServiceHelper("hbss_initplan")
                .queryOne("name,planfinishdate,initbizappid,chargeid", planId);

        // 设置初始化计划名称
        Label planNameLabel = this.getView().getControl("plannamelabel");
        Label planFinishDateLabel = this.getView().getControl("planfinishdatelabel");
        planNameLabel.setText(planDyno.getString("name"));
        // With no finish date, the label keeps whatever text the form defines.
        if (planDyno.getDate("planfinishdate") != null) {
            planFinishDateLabel.setText(HRDateTimeUtils.formatDate(planDyno.getDate("planfinishdate")));
        }

        // 设置业务应用
        DynamicObjectCollection appDynoCollection = planDyno.getDynamicObjectCollection("initbizappid");
        String[] nameArr = new String[appDynoCollection.size()];
        for (int i = 0; i < appDynoCollection.size(); i++) {
            // Each multi-value entry points to the referenced app through "fbasedataid", whose
            // name goes into the label.
            nameArr[i] = appDynoCollection.get(i).getDynamicObject("fbasedataid").getString("name");
        }
        Label initBizAppLabel = this.getView().getControl("initbizapplabel");
        // The separator is loaded as a localized string, so translations can change how the app
        // names are joined.
        String delimiter = ResManager.loadKDString("、", "PlanItemTemplateBillList_2", "hrmp-hbss-formplugin");
        initBizAppLabel.setText(HRStringUtils.arrayToString(nameArr, delimiter));

        // 设置计划指派人员
        DynamicObjectCollection chargeDynoCollection = planDyno.getDynamicObjectCollection("chargeid");
        Set<Long> chargeIdSet = Sets.newHashSetWithExpectedSize(chargeDynoCollection.size());
        for (DynamicObject charge : chargeDynoCollection) {
            // Only the referenced user ids are kept; a set drops duplicates before the user query.
            chargeIdSet.add(charge.getLong("fbasedataid_id"));
        }

        DynamicObject[] users = new HRBaseServiceHelper("bos_usergroup_user").queryOriginalArray("id,name,photo",
                new QFilter("id", "in", chargeIdSet).toArray());

        FlexPanelAp loaderFlex = SelectItemControlApUtil.createFlexPanelAp("loaderflex");
        int userNum = 0;
        for (DynamicObject user : users) {
            // Pre-increment makes the 31st user break out of the loop, so at most 30 avatars are
            // added.
            if (++userNum > 30) {
                // 只保留前30个
                break;
            }
            String imageKey = user.getString("photo");
            // Each avatar is a 40px rounded image keyed by "iamge_" plus the user id, with the
            // user's photo key and name.
            ImageAp image = ((HRImageAp.Builder) new HRImageAp.Builder("iamge_" + user.getLong("id")).setMarginLeft("10px")).setWidth("40px")
                    .setHeight("40px").setRadius("30px").setImageKey(imageKey).setName(user.getString("name")).build();
            Margin margin = new Margin();
            margin.setBottom("10px");
            margin.setLeft("10px");
            Style style = new Style();
            style.setMargin(margin);
            image.setStyle(style);
            loaderFlex.getItems().add(image);
        }
        // Replaces the "loaderflex" control's metadata on the page with the panel that now holds
        // the avatars.
        this.getView().updateControlMetadata("loaderflex", loaderFlex.createControl());

    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        // 数据组装
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();

        // Step item id of the row; it is the key into all three selection maps.
        Long itemId = e.getRowData().getLong("itemid.id");

        //设置列表模板超链接
        if (HRStringUtils.equals("settemplate", fieldKey) && HRStringUtils
                .equals("S", e.getRowData().getString("itemid.pagetype"))) {
            e.setFormatValue(
                    ResManager.loadKDString("设置模板", "PlanItemTemplateBillList_0", "hrmp-hbss-formplugin"));
        }

        // Null when no template has been picked for this step through the closed callback.
        Long itemTemplateId = this.itemTemplateMap.get(itemId);
        // 设置已选择的导入模板
        if (HRStringUtils.equals("templateid.name", fieldKey) && itemTemplateId != null) {

            // Shows the picked template's name in place of the stored template name.
            e.setFormatValue(this.templateNameMap.get(itemTemplateId));
        }

        // 显示标准或自定义模板
        if (HRStringUtils.equals("iscustomtemplate", fieldKey) && itemTemplateId != null) {
            // Objects.equal is null-safe. A pick equal to the step's standard template shows false
            // (standard), and anything else shows true (custom).
            if (Objects.equal(this.itemStdTemplateMap.get(itemId), itemTemplateId)) {
                e.setFormatValue(false);
            } else {
                e.setFormatValue(true);
            }
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink action for every column, not only "settemplate".
        args.setCancel(true);

        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // 选择导入模板
        if (HRStringUtils.equals(fieldName, "settemplate")) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            // The focused row's primary key is the plan-template record, which holds the step id
            // in "itemid".
            long sendFid = (long) billList.getFocusRowPkId();

            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_initplantemplate");
            DynamicObject dyno = helper.queryOriginalOne("itemid", sendFid);
            long itemId = dyno.getLong("itemid");

            DynamicObject itemDyno =
                    new HRBaseServiceHelper("hbss_inititem").queryOriginalOne("mainentityid", itemId);
            String mainEntityId = itemDyno.getString("mainentityid");
            // Without a main entity there is no bill form to look up import templates for, so the
            // picker is not opened.
            if (HRStringUtils.isEmpty(mainEntityId)) {
                // 没有指定业务对象
                this.getView().showMessage(ResManager.loadKDString("初始化步骤未选择主实体对象，无法选择导入模板。",
                        "PlanItemTemplateBillList_1", "hrmp-hbss-formplugin"));
                return;
            } else {
                // 显示模板列表
                showSelectTemplate(itemDyno.getString("mainentityid"), itemId);
            }
        }
    }

    /**
     * 选择模板
     *
     * @param entityFormId
     */
    private void showSelectTemplate(String entityFormId, long itemId) {

        // The picker gets the template type "IMPT" and the entity's form id through custom
        // parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbss_initselectimporttemp");
        showParameter.setCustomParam("TemplateType", "IMPT");
        showParameter.setCustomParam("billFormId", entityFormId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The step id is carried in the action id, for example "selectimporttemplate_123", so
        // closedCallBack knows which step the picked template is for.
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectimporttemplate_" + itemId);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);

    }

    private Map<Long, Long> itemTemplateMap = Maps.newHashMapWithExpectedSize(16);
    private Map<Long, String> templateNameMap = Maps.newHashMapWithExpectedSize(16);
    // 各步骤对应的标准模板
    private Map<Long, Long> itemStdTemplateMap = Maps.newHashMapWithExpectedSize(16);

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 选择模板
        String actionId = e.getActionId();

        // The match ignores case; the suffix after the first "_" is parsed as the step id.
        if (HRStringUtils.startsWithIgnoreCase(actionId, "selectimporttemplate_")) {

            // The picker returns null when it closes without a selection, and then nothing
            // changes.
            if (e.getReturnData() == null) {
                return;
            }

            // 已选择的模板ID
            Long selectedTempId = (Long) ((Object[]) e.getReturnData())[0];

            // 步骤ID
            Long itemId = Long.parseLong(actionId.split("_")[1]);

            // 读取缓存中已选择的模板
            itemTemplateMap = this.getSelectedItemTemplateMapFromCache();
            // A new pick for the same step replaces the earlier one, so each step keeps one
            // template.
            itemTemplateMap.put(itemId, selectedTempId);
            // 写入Cache
            getPageCache().put(CACHE_ITEM_TEMPLATE_MAP, SerializationUtils.toJsonString(itemTemplateMap));

            // 已选模板名称缓存
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_importtemplate");
            // Names are reloaded for every cached pick, not only the new one, so templateNameMap
            // always covers the whole cache.
            DynamicObject[] templateArr = helper.queryOriginalArray("id,name",
                    new QFilter("id", "in", itemTemplateMap.values()).toArray());
            templateNameMap = Maps.newHashMapWithExpectedSize(templateArr.length);
            for (DynamicObject dyno : templateArr) {
                templateNameMap.put(dyno.getLong("id"), dyno.getString("name"));
            }

            // 检查是否为标准模板
            helper = new HRBaseServiceHelper("hbss_inititem");
            // Loads the standard template of every step with a pick; packageData compares against
            // these values.
            DynamicObject[] itemArr = helper.queryOriginalArray("id,templateid",
                    new QFilter("id", "in", itemTemplateMap.keySet()).toArray());
            itemStdTemplateMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject item : itemArr) {
                itemStdTemplateMap.put(item.getLong("id"), item.getLong("templateid"));
            }

            // The refresh re-runs packageData, which now reads the rebuilt maps.
            IListView listView = (IListView) getView();
            listView.refresh();
        }

    }

    /**
     * 从缓存读取已选择的模板
     *
     * @return
     */
    private Map<Long, Long> getSelectedItemTemplateMapFromCache() {
        // Returns an empty map when the cache has no value or the JSON cannot be parsed; the parse
        // error is only logged.
        IPageCache pageCache = getPageCache();
        Map<Long, Long> itemTemplateMap = Maps.newHashMapWithExpectedSize(0);

        try {
            String cacheValue = pageCache.get(CACHE_ITEM_TEMPLATE_MAP);
            if (HRStringUtils.isNotEmpty(cacheValue)) {
                // Parses the JSON into a HashMap with Long keys and Long values, matching what
                // closedCallBack serialized.
                itemTemplateMap = (Map<Long, Long>) HRJSONUtils.cast(cacheValue, HashMap.class, Long.class, Long.class);
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
        return itemTemplateMap;
    }

    @SuppressWarnings("unused")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        if (HRStringUtils.equals(DONOTHING_SAVE, formOperate.getOperateKey())) {
            Map<Long, Long> itemTemplateMap = getSelectedItemTemplateMapFromCache();

            // With no picks nothing is written, but the user still sees the success message.
            if (itemTemplateMap.size() == 0) { //未选择任何模板，不执行保存，直接返回
                String saveSuccessTip =
                        ResManager.loadKDString("保存成功", "PlanItemTemplateBillList_4", "hrmp-hbss-formplugin");
                this.getView().showSuccessNotification(saveSuccessTip);
                return;
            }
            // All updates below share this transaction scope; markRollback in the catch block
            // undoes them together.
            TXHandle txHandle = TX.required();
            try {
                DynamicObject[] itemDynoArr = new HRBaseServiceHelper("hbss_inititem").queryOriginalArray("id,templateid",
                        new QFilter("id", "in", itemTemplateMap.keySet()).toArray());
                Map<Long, Long> templateMap = Maps.newHashMapWithExpectedSize(itemDynoArr.length);

                for (DynamicObject itemDyno : itemDynoArr) {
                    // Maps each picked step to its standard template for the custom/standard
                    // decision.
                    templateMap.put(itemDyno.getLong("id"), itemDyno.getLong("templateid"));
                }

                List<Object[]> paramsList = Lists.newArrayListWithCapacity(itemTemplateMap.size());
                for (java.util.Map.Entry<Long, Long> entry : itemTemplateMap.entrySet()) {

                    // Example: a step with standard template 5 and pick 5 gives "0"; a pick of 7
                    // gives "1".
                    String isCustomTempate = getCustomTempateType(entry.getValue(), templateMap.get(entry.getKey()));
                    // 参数顺序： 是否自定义，已选择导入模板，计划Id,步骤Id
                    paramsList.add(new Object[]{isCustomTempate, entry.getValue(), planId, entry.getKey()});
                }
                String updateSql =
                        "update t_hbss_initplanitem set fiscustomtemplate=?,ftemplateid=? where fid=? and fitemid=? ";
                // One update per picked step; the parameter order matches the placeholders
                // fiscustomtemplate, ftemplateid, fid, fitemid.
                HRDBUtil.executeBatch(InitConstants.DB_ROUTE_HBSS, updateSql, paramsList);

                String querySql =
                        "select fid from t_hbss_initplanitem where fid=? and fiscustomtemplate = '1'";
                // Checks every item row of the plan, including steps not picked in this session,
                // for a custom-template flag.
                Set<Long> customSet = HRDBUtil.query(InitConstants.DB_ROUTE_HBSS, querySql, new Object[]{planId},
                        new ResultSetHandler<Set<Long>>() {
                            @Override
                            public Set<Long> handle(ResultSet rs) throws Exception {
                                Set<Long> set = Sets.newHashSetWithExpectedSize(16);
                                while (rs.next()) {
                                    set.add(rs.getLong(1));
                                }
                                return set;
                            }
                        });
                // The plan is marked '1' if any of its items uses a custom template, and '0' only
                // when none do.
                char planCustom = '1';
                if (CollectionUtils.isEmpty(customSet)) {
                    planCustom = '0';
                }
                //更新标准或者自定义标识至主表
                String updatePlanSql = "update t_hbss_initplan set fimporttemplatestatus=? where fid=?";
                HRDBUtil.update(InitConstants.DB_ROUTE_HBSS, updatePlanSql, new Object[]{planCustom, planId});
            } catch (Exception e) {
                // On any error the transaction is rolled back, the selections stay cached and the
                // user is told the save did not succeed.
                txHandle.markRollback();
                LOGGER.error(e);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("保存失败", "PlanItemTemplateBillList_5", "hrmp-hbss-formplugin"));
                return;
            } finally {
                // The transaction is closed in every case, before the cache is cleared and the
                // lists are refreshed.
                txHandle.close();
            }

            //完成后删除Cache
            getPageCache().remove(CACHE_ITEM_TEMPLATE_MAP);
            String saveSuccessTip = ResManager
                    .loadKDString("保存成功", "PlanItemTemplateBillList_4", "hrmp-hbss-formplugin");
            this.getView().showSuccessNotification(saveSuccessTip);

            //刷新列表
            IListView listView = (IListView) getView();
            // The list refresh and success message happen only after the transaction has closed
            // without error.
            listView.refresh();
            // When opened from a list, that list is also refreshed, and sendFormAction pushes its
            // pending actions to the client.
            IFormView parentFormView = this.getView().getParentView();
            if (parentFormView instanceof IListView) {
                IListView parentListView = (IListView) parentFormView;
                parentListView.refresh();
                this.getView().sendFormAction(parentListView);
            }
        }
    }

    /**
     * 是否自定义模板
     *
     * @return
     */
    private String getCustomTempateType(Long selectedTempalteId, Long standardTemplateId) {
        // Both ids null also count as equal and give "0"; a pick against a missing standard
        // template gives "1".
        String isCustomTempate = "1";
        if (Objects.equal(selectedTempalteId, standardTemplateId)) {
            isCustomTempate = "0";
        }
        return isCustomTempate;
    }

}
