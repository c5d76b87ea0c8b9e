/*
 * Drives a step-by-step initialization wizard for one task, identified by the form's "id"
 * parameter. A SQL query loads the task's items grouped by step name, and the result is cached in
 * the page cache as "wizard_cache". A custom step bar shows each step's status, and an entry grid
 * lists the selected step's items. Clicking an item opens its page once its strong prerequisites
 * are done. The "completeitem" operation is replaced by a confirm dialog and then a batch finish,
 * which checks status, prerequisites and unfinished data. Each batch refreshes the cache, the step
 * bar, the grid and the task and plan statuses.
 */
package kd.hr.hbss.formplugin.web.init;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.reflect.TypeToken;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbss.bussiness.servicehelper.init.InitDataListServiceHelper;
import kd.hr.hbss.common.constants.InitConstants;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class InitWizardPlugin extends HRDynamicFormBasePlugin implements HyperLinkClickListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        // Turns on timer-elapsed events for this form; nothing in this class handles them.
        showParameter.setListentimerElapsed(true);
        // 初始化流程预览
        if (Boolean.toString(true).equals(showParameter.getCustomParam("previewWizard"))) {
            // In preview mode the caption becomes the plan name passed by the caller followed by
            // the localized wizard title.
            showParameter.setCaption(showParameter.getCustomParam("previewPlanName")
                    + ResManager.loadKDString("初始化向导", "InitWizardPlugin_8", "hrmp-hbss-formplugin", new Object[0]));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item names in the grid are hyperlinks; registering here routes their clicks to
        // hyperLinkClick.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        if (Boolean.toString(true).equals(getView().getFormShowParameter().getCustomParam("previewWizard"))) {
            // 初始化流程预览下不展示此界面
            return;
        }
        if (HRStringUtils.equals("inititem", event.getFieldName())) {// 判断点击的是否是指定的列
            // The cached list holds the current step's items in the same order as the grid rows,
            // so the clicked row index selects the matching item map.
            String currentStepItemCache = this.getPageCache().get("currentstep_item_cache");
            List<Map<String, Object>> itemList = SerializationUtils.fromJsonStringToList(currentStepItemCache, Map.class);
            Map<String, Object> itemMap = itemList.get(event.getRowIndex());
            // Ids are parsed from their string form because the cached values are read back as
            // generic JSON values, not as Long.
            Long itemid = Long.valueOf(itemMap.get("FITEMID").toString());
            Long taskId = Long.valueOf(itemMap.get("FTASKID").toString());

            // 前置强依赖控制检查
            if (!validateDependItemS(itemid, taskId)) {
                // A strong prerequisite that is not yet finished blocks opening the item's page;
                // validateDependItemS has already shown the reason.
                return;
            }

            // Items with page type "C" and a page link open that link as a list form; every other
            // item opens the standard page "hbss_initstdpage". Both forms receive the same item,
            // task, plan and status parameters.
            if (Objects.nonNull(itemMap.get("FPAGELINK")) && "C".equals(itemMap.get("FPAGETYPE"))) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("inititemid", itemid);
                showParameter.setCustomParam("inittaskid", taskId);
                showParameter.setCustomParam("initplanid", Long.valueOf(itemMap.get("FPLANID").toString()));
                showParameter.setCustomParam("inititemstatus", itemMap.get("FFINISHSTATUS"));
                showParameter.setBillFormId(itemMap.get("FPAGELINK").toString());
                this.getView().showForm(showParameter);

            } else {

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("inititemid", itemid);
                showParameter.setCustomParam("inittaskid", taskId);
                showParameter.setCustomParam("initplanid", Long.valueOf(itemMap.get("FPLANID").toString()));
                showParameter.setCustomParam("inititemstatus", itemMap.get("FFINISHSTATUS"));
                showParameter.setFormId("hbss_initstdpage");
                this.getView().showForm(showParameter);

            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 向导预览不显示最下方完成按钮
        if (Boolean.toString(true).equals(getView().getFormShowParameter().getCustomParam("previewWizard"))) {
            this.getView().setVisible(false, "completebutton");
        }
        // 初始化自定义控件
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        // On first load the page cache is empty, so this runs the database query and fills
        // "wizard_cache".
        MultiValueMap<String, Map<String, Object>> initWizardMap = getInitWizardByTaskId();
        if (initWizardMap.isEmpty()) {
            return;
        }
        // Steps are inserted in STEP.FINDEX order and the linked map keeps that order, so the
        // first key is the lowest-index step.
        String curKey = initWizardMap.keySet().iterator().next();
        customcontrol.setData(initAllStepCustomControlData(initWizardMap, curKey));

        // 更新第一个步骤
        updateEntryEntity(curKey);
    }

    /**
     * 初始化当前自定义控件的数据
     *
     * @param initWizardMap 需要展示的初始化数据步骤
     * @param curKey 当前步骤名称
     * @return 初始化步骤自定义控件数据
     */
    private Map<String, Object> initAllStepCustomControlData(MultiValueMap<String, Map<String, Object>> initWizardMap, String curKey) {
        // Builds flat keys for the custom control: with steps "Org" and "Staff", the map gets
        // text1=Org, status1, text2=Staff, status2, plus curKey for the highlighted step.
        int i = 1;
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(initWizardMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> initWizardEntry : initWizardMap.entrySet()) {
            data.put("text" + i, initWizardEntry.getKey());
            data.put("status" + i, getCurStepStatus(initWizardEntry.getValue()));
            i++;
        }
        data.put("curKey", curKey);
        return data;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The custom control reports a step click with the step key as its event argument, and
        // that key is used to reload the grid.
        if (StringUtils.equals(e.getKey(), "customcontrolap") && StringUtils.equals(e.getEventName(), "click")) {
            // 点击了对应的自定义控件序号
            updateEntryEntity(e.getEventArgs());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        if (HRStringUtils.equals(formOperate.getOperateKey(), "completeitem")) {
            // Always cancels the platform operation, so no standard save or submit runs.
            // Completion goes through the confirm dialog and batchFinishInitItem instead.
            args.setCancel(true);

            EntryGrid entryGrid = this.getControl("entryentity");
            // 获取选中行
            int selRowsLength = entryGrid.getSelectRows().length;
            if (selRowsLength == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "InitSelDataTip", "hrmp-hbss-formplugin", new Object[0]));
                return;
            }
            showFinishInitItemConfirm();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBack = e.getCallBackId();
        if (HRStringUtils.equals("finishInitItemConfirm", callBack)) {
            // Only a Yes answer to the "finishInitItemConfirm" dialog starts the batch; any other
            // result leaves the data unchanged.
            if (e.getResult() == MessageBoxResult.Yes) {
                // 批量执行
                batchFinishInitItem();
            }
        }
    }

    /**
     * 获取当前步骤的状态
     *
     * @param list 当前步骤对应的初始化项
     * @return 步骤状态 A、B、C --> 待执行、执行中、已完成
     */
    private String getCurStepStatus(List<Map<String, Object>> list) {
        // Status is derived from the count of items whose FFINISHSTATUS is "C". For example, 0 of
        // 3 gives A, 1 of 3 gives B, and 3 of 3 gives C. An empty list gives C, because 0 equals
        // the size.
        String stepStatus = "A";
        long completedCount = list.stream().filter(t -> "C".equals(t.get("FFINISHSTATUS"))).count();
        if (completedCount > 0) {
            // 找到完成项将步骤状态设为执行中
            stepStatus = "B";
        }
        if (completedCount == list.size()) {
            // 所有项完成将步骤状态设为完成
            stepStatus = "C";
        }
        return stepStatus;
    }

    /**
     * Called after a batch finish to refresh the step bar and the grid. The flag is true only when
     * the batch produced no error text.
     */
    private void updateStepCustomControlStatus(boolean flag) {
        String currentStepItemCache = this.getPageCache().get("currentstep_item_cache");
        List<Map<String, Object>> itemList = SerializationUtils.fromJsonStringToList(currentStepItemCache, Map.class);
        // The last entry of the cached list is the {curStepKey} marker that updateEntryEntity
        // appends, not an item.
        String curKey = itemList.get(itemList.size() - 1).get("curStepKey").toString();

        // Re-queries the database and overwrites "wizard_cache", so the statuses below include
        // items finished in this batch.
        MultiValueMap<String, Map<String, Object>> initWizardList = updateInitCache();
        if ("C".equals(getCurStepStatus(initWizardList.get(curKey)))) {
            // 若当前步骤已完成，更新自定义控件
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // Pushes new step-bar data to the client through the "v" property, because setData in
            // afterBindData only runs at bind time.
            proxy.setFieldProperty("customcontrolap", "v", initAllStepCustomControlData(initWizardList, curKey));
            proxy.loadViewStates();
            checkAllStepCompleted(flag);
        }
        // Runs whether or not the step is complete; it reads the freshly updated cache, so the
        // grid shows the new statuses.
        updateEntryEntity(curKey);
    }

    private void checkAllStepCompleted(boolean flag) {
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        // ObjectUtils.equals compares the two counts as objects and treats two nulls as equal. The
        // task counts as done only when the finished count equals the total item count.
        if (ObjectUtils.equals(InitDataListServiceHelper.queryInitItemFinishedCount(taskId), InitDataListServiceHelper.queryInitItemCount(taskId))) {
            // 全部完成时，变更初始化计划及任务状态
            InitDataListServiceHelper.casInitTaskStatus(taskId, "B", "C");
            InitDataListServiceHelper.casInitPlanStatusByTask(taskId, "B", "C");

            // 全部完成时结尾弹窗
            if (flag) {
                // 任务结束
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("hbss_initfinishk");
                showParameter.setShowTitle(false);
                CloseCallBack closeCallBack = new CloseCallBack(this, "littlek");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The finish dialog was opened with the callback id "littlek", so closing it also closes
        // the wizard.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "littlek")) {
            // 全部完成将当前界面关闭
            this.getView().close();
        }
    }

    /**
     * 更新当前步骤初始化项
     * 创建表体临时行清空当前行，并使用新的数据填充。
     */
    private void updateEntryEntity(String stepKey) {
            // Counts items with status "C" so the progress bar and the "x/y" label can be built
            // after the rows are written.
            int completedInitItemNum = 0;
        MultiValueMap<String, Map<String, Object>> initWizardMap = getInitWizardByTaskId();
        List<Map<String, Object>> itemList = initWizardMap.get(stepKey);
        // Appends a marker map holding the step key after the items. The list is a fresh parse of
        // the cache, so "wizard_cache" itself is left unchanged. From here on, the real item count
        // is size minus one.
        itemList.add(itemList.size(), Collections.singletonMap("curStepKey", stepKey));
        //缓存当前步骤项
        this.getPageCache().put("currentstep_item_cache", SerializationUtils.toJsonString(itemList));
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit wrap the rebuild so the old rows can be deleted and new ones
        // created in one batch.
        dataModel.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[]{});
        // The field order here must match the order of the values in each addRow array below.
        vs.addField("finishstatus", new Object[0]);
        vs.addField("inititem", new Object[0]);
        vs.addField("finishnumber", new Object[0]);
        vs.addField("description", new Object[0]);

        Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(4);
        int size = itemList.size() -1;
        for (int i = 0; i < size; i++) {
            // After the loop, tempMap holds the step's last real item; its FISSHOWFINISHNUM flag
            // later decides whether the finishnumber column shows.
            tempMap = itemList.get(i);
            if ("C".equals(tempMap.get("FFINISHSTATUS"))) {
                completedInitItemNum++;
            }
            vs.addRow(new Object[]{tempMap.get("FFINISHSTATUS"), tempMap.get("FNAME"),tempMap.get("FFINISHNUM"),tempMap.get("FDESCRIPTION")});
        }
        dataModel.deleteEntryData("entryentity");
        dataModel.batchCreateNewEntryRow("entryentity", vs);
        dataModel.endInit();
        this.getView().updateView("entryentity");

        Label littlek = this.getView().getControl("littlek");
        this.getView().setVisible(Boolean.TRUE, "littlekap", "littlek");
        // Every item of a step carries the same step description from the STEP join, so the first
        // item's value stands for the whole step.
        Object stepDescription = itemList.get(0).get("STEPDESCRIPTION");
        littlek.setText(Objects.isNull(stepDescription) ? "" : stepDescription.toString());
        // The description label and its panel are hidden when the description is null or empty,
        // after first being made visible for the non-empty case.
        if (Objects.isNull(stepDescription) || "".equals(stepDescription.toString())) {
            this.getView().setVisible(Boolean.FALSE, "littlekap", "littlek");
        }

        Label tabletitle = this.getView().getControl("tabletitle");
        tabletitle.setText(stepKey);

        ProgressBar bar = this.getView().getControl("progressbarap");
        // Integer percentage over the real items, without the marker: with 2 of 3 finished,
        // 2*100/3 gives 66.
        bar.setPercent(completedInitItemNum * 100 / (itemList.size() - 1));

        Label completedprogress = this.getView().getControl("completedprogress");
        // Shown as completed over total, e.g. "2/3", with the marker entry excluded from the
        // total.
        completedprogress.setText(String.format("%s/%s", completedInitItemNum, itemList.size() -1));

        this.getView().setVisible(Boolean.TRUE, "finishnumber");
        // The finish-number column is shown only when the flag is the string "1".
        if (!"1".equals(tempMap.get("FISSHOWFINISHNUM"))) {
            this.getView().setVisible(Boolean.FALSE, "finishnumber");
        }
    }

    /**
     * 解析json格式的初始化数据并返回
     *
     * @return 初始化数据信息
     */
    private MultiValueMap<String, Map<String, Object>> getInitWizardByTaskId() {
        MultiValueMap<String, Map<String, Object>> initWizardList;
        String taskIdsCache = this.getPageCache().get("wizard_cache");
        if (!HRStringUtils.isEmpty(taskIdsCache)) {
            // Deserializes into LinkedMultiValueMap so step order survives the round trip. Long
            // values were written as strings, so they come back as strings, which is why callers
            // parse ids with Long.valueOf(toString()).
            initWizardList = new com.google.gson.GsonBuilder().setLongSerializationPolicy(LongSerializationPolicy.STRING).create()
                    .fromJson(taskIdsCache, new TypeToken<LinkedMultiValueMap<String, Map<String, Object>>>() {
                    }.getType());
        } else {
            // A cache miss falls back to the database query, which also fills the cache.
            initWizardList = updateInitCache();
        }
        return initWizardList;
    }

    /**
     * 根据初始化任务符合条件的数据，并更新缓存
     *
     * @return 所有初始化步骤信息
     */
    private MultiValueMap<String, Map<String, Object>> updateInitCache() {
        MultiValueMap<String, Map<String, Object>> map = new LinkedMultiValueMap(16);
        Long initTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        String locale = RequestContext.get().getLang().getLocale().toString();
        // The locale fills the two localized-table joins (items, then steps), and the task id
        // fills the WHERE clause, in the same order as the ? marks.
        Object[] params = new Object[]{locale, locale, initTaskId};
        // Each CASE uses the localized name or description when a row exists for the current
        // locale and otherwise falls back to the base table. Rows are ordered by step index so
        // steps come out in wizard order.
        String selectSql = "SELECT STEP.FINDEX,STEP.FISSHOWFINISHNUM, CASE WHEN STEPL.FNAME IS NULL THEN STEP.FNAME ELSE STEPL.FNAME END AS STEPNAME, CASE WHEN STEPL.FDESCRIPTION IS NULL THEN STEP.FDESCRIPTION ELSE STEPL.FDESCRIPTION END AS STEPDES, TITEM.FFINISHNUM,TITEM.FFINISHSTATUS,TASK.FPLANID,TASK.FID AS FTASKID, ITEM.FPAGETYPE,ITEM.FPAGELINK,ITEM.FID AS FITEMID, CASE WHEN ITEML.FNAME IS NULL THEN ITEM.FNAME ELSE ITEML.FNAME END AS FNAME, CASE WHEN ITEML.FDESCRIPTION IS NULL THEN ITEM.FDESCRIPTION ELSE ITEML.FDESCRIPTION END AS FDESCRIPTION "
                + " FROM T_HBSS_INITTASKITEM TITEM "
                + " INNER JOIN T_HBSS_INITTASK TASK ON TASK.FID = TITEM.FID " + " INNER JOIN T_HBSS_INITITEM ITEM ON ITEM.FID=TITEM.FITEMID "
                + " LEFT JOIN T_HBSS_INITITEM_L ITEML ON ITEML.FID=ITEM.FID AND ITEML.FLOCALEID=? "
                + " INNER JOIN T_HBSS_INITSTEP STEP ON STEP.FID=ITEM.FSTEPID "
                + " LEFT JOIN T_HBSS_INITSTEP_L STEPL ON STEPL.FID=STEP.FID AND STEPL.FLOCALEID=? " + " WHERE TITEM.FID=? " + " ORDER BY STEP.FINDEX ";
        // Queries the task-item rows whose FID equals the task id, joined to their task, item and
        // step.
        DataSet initDataSet = HRDBUtil.queryDataSet("InitWizardPlugin.getInitWizardByTaskId", InitConstants.DB_ROUTE_HBSS, selectSql, params);
        Row tempRow = null;
        while (initDataSet.hasNext()) {
            tempRow = initDataSet.next();
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(16);
            tempMap.put("FITEMID", tempRow.getLong("FITEMID"));
            tempMap.put("STEPDESCRIPTION", tempRow.getString("STEPDES"));
            tempMap.put("FISSHOWFINISHNUM", tempRow.getString("FISSHOWFINISHNUM"));
            tempMap.put("FFINISHNUM", tempRow.getLong("FFINISHNUM"));
            tempMap.put("FFINISHSTATUS", tempRow.getString("FFINISHSTATUS"));
            tempMap.put("FDESCRIPTION", tempRow.getString("FDESCRIPTION"));
            tempMap.put("FNAME", tempRow.getString("FNAME"));
            tempMap.put("FPAGETYPE", tempRow.getString("FPAGETYPE"));
            tempMap.put("FPAGELINK", tempRow.getString("FPAGELINK"));
            tempMap.put("FTASKID", tempRow.getLong("FTASKID"));
            tempMap.put("FPLANID", tempRow.getLong("FPLANID"));
            // Groups item maps under the step name, so each step key maps to its items in the
            // order the query returns them.
            map.add(tempRow.getString("STEPNAME"), tempMap);
        }
        // The DataSet is closed once all rows are copied into plain maps.
        initDataSet.close();

        // Serializes longs as strings so that ids keep their exact value when read back as generic
        // JSON.
        this.getPageCache().put("wizard_cache", new GsonBuilder().setLongSerializationPolicy(LongSerializationPolicy.STRING).create().toJson(map));
        return map;
    }

    private void batchFinishInitItem() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // 获取选中行
        int selRowsLength = entryGrid.getSelectRows().length;
        Long initTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        String currentStepItemCache = this.getPageCache().get("currentstep_item_cache");
        List<Map<String, Object>> itemList = SerializationUtils.fromJsonStringToList(currentStepItemCache, Map.class);

        Set<Long> curSelItemIds = Sets.newHashSetWithExpectedSize(selRowsLength);
        // Grid row indices map to positions in the cached step list, which never includes the
        // marker, because the grid has one row fewer than the list.
        for (int i = 0; i < selRowsLength; i++) {
            // 获取列表中的数据项
            Map<String, Object> itemMap = itemList.get(entryGrid.getSelectRows()[i]);
            curSelItemIds.add(Long.valueOf(itemMap.get("FITEMID").toString()));
        }

        // 先判断是否已经完成初始化了
        Map<Long, String> curSelItemStatus = InitDataListServiceHelper.queryDependItemStatus(initTaskId, curSelItemIds);
        StringBuilder errorTip = new StringBuilder();

        Set<Long> hasFinishItem = Sets.newHashSetWithExpectedSize(curSelItemIds.size());
        for (Long itemid : curSelItemIds) {
            String finishstatus = curSelItemStatus.get(itemid);
            if (HRStringUtils.equals("C", finishstatus)) {
                hasFinishItem.add(itemid);
            }
        }
        // Each already-finished item adds a line with its name to the error text and does not
        // count as a success.
        if (!hasFinishItem.isEmpty()) {
            Map<Long, DynamicObject> hasFinishItemInfoMap = InitDataListServiceHelper.batchQueryInitItem(hasFinishItem);
            for (Long hasFinishItemId : hasFinishItem) {
                String itemName = hasFinishItemInfoMap.get(hasFinishItemId).getString("name");
                String tip = String.format(ResManager.loadKDString("%s初始化项已经完成初始化\r\n", "InitWizardPlugin_5", "hrmp-hbss-formplugin", new Object[0]), itemName);
                errorTip.append(tip);
            }
        }

        Set<Long> couldFinishItemSet = Sets.newHashSetWithExpectedSize(curSelItemIds.size());
        // Only items not already finished go on to the prerequisite check; couldFinishItemSet is
        // filled by findAllCouldFinishItem.
        curSelItemIds.removeAll(hasFinishItem);
        if (!curSelItemIds.isEmpty()) {
            // 继续前置检查的逻辑
            String cantFinishTip = findAllCouldFinishItem(initTaskId, curSelItemIds, couldFinishItemSet);
            errorTip.append(cantFinishTip);
        }

        // finishInitItem removes items with unfinished data from couldFinishItemSet, so its size
        // afterwards counts only items actually marked finished.
        String result = finishInitItem(initTaskId, couldFinishItemSet);
        int successNum = couldFinishItemSet.size();
        errorTip.append(result);
        if (StringUtils.isEmpty(errorTip.toString().trim())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("初始化已完成", "InitWizardPlugin_1", "hrmp-hbss-formplugin", new Object[0]));
        } else {
            // Failures are selected rows minus successes. For example, with 5 selected rows, 1
            // already finished, 1 blocked by a prerequisite and 1 with unfinished data, success is
            // 2 and fail is 3.
            int failNum = selRowsLength - successNum;
            String msg = String.format(ResManager.loadKDString("共%s张单据，执行成功%s张，失败%s张", "InitWizardPlugin_7", "hrmp-hbss-formplugin", new Object[0]), selRowsLength,
                    successNum, failNum);
            this.getView().showMessage(msg, errorTip.toString(), MessageTypes.ImageWithText_m);
        }

        // 修改任务的状态为进行中
        if (successNum > 0 || StringUtils.isEmpty(errorTip.toString().trim())) {
            InitDataListServiceHelper.casInitTaskStatus(initTaskId, "A", "B");
            // 修改计划的状态为进行中
            InitDataListServiceHelper.casInitPlanStatusByTask(initTaskId, "A", "B");
        }

        // 操作之后刷新表体
        updateStepCustomControlStatus(StringUtils.isEmpty(errorTip.toString().trim()));
    }

    /**
     * 查找所有的可以被执行初始化的初始化项
     *
     * @param initTaskId           初始化任务id
     * @param curSelItemIds        当前选中初始化项
     * @param couldFinishItemIdSet 可以完成初始化的项id集合
     * @return 不能完初始化项的提示
     */
    private String findAllCouldFinishItem(Long initTaskId, Set<Long> curSelItemIds, Set<Long> couldFinishItemIdSet) {
        // Runs on items not yet finished. It adds the ones that may finish to couldFinishItemIdSet
        // and returns one line of text for each blocking prerequisite.
        StringBuilder errorTip = new StringBuilder();
        Map<Long, DynamicObject> curSelItemInfoMap = InitDataListServiceHelper.batchQueryInitItem(curSelItemIds);
        Map<Long, Map<Long, DynamicObject>> itemAndDependItemMap = InitDataListServiceHelper.batchQueryAllDependItem(curSelItemIds);

        for (Long selItemId : curSelItemIds) {
            Map<Long, DynamicObject> dependItemMap = itemAndDependItemMap.get(selItemId);
            String selItemName = curSelItemInfoMap.get(selItemId).getString("name");
            // An item with no prerequisites can finish at once.
            if (dependItemMap.isEmpty()) {
                // 没有前置依赖项就能完成初始化
                couldFinishItemIdSet.add(selItemId);
                continue;
            }
            Set<Long> allDependItemIds = dependItemMap.keySet();
            // Only prerequisites that have a status record in this task are checked; the rest do
            // not block.
            Set<Long> unFinishDependItem = getUnFinishDependItem(initTaskId, allDependItemIds);
            if (unFinishDependItem.isEmpty()) {
                // 依赖的初始化项都已经完成
                couldFinishItemIdSet.add(selItemId);
                continue;
            }
            for (Long taskDependItemId : unFinishDependItem) {
                // Passing true selects the message saying the prerequisite is not yet finished,
                // whatever the dependency type.
                String dependItemTip = getDependItemTip(selItemName, dependItemMap.get(taskDependItemId), true);
                errorTip.append(dependItemTip);
            }
        }
        return errorTip.toString();
    }

    private String finishInitItem(Long taskId, Set<Long> itemIdSet) {
        Map<Long, DynamicObject> initItemInfoMap = InitDataListServiceHelper.batchQueryInitItem(itemIdSet);
        boolean hasFail = false;
        StringBuilder failTipBuffer = new StringBuilder();

        Set<Long> dataUnFinishItem = Sets.newHashSetWithExpectedSize(itemIdSet.size());
        // An item tied to a business object ("mainentityid") can finish only when the helper
        // counts zero unfinished data rows for that object in this task. Items with no business
        // object skip the count.
        for (Long itemId : itemIdSet) {
            DynamicObject initItemInfo = initItemInfoMap.get(itemId);
            String name = initItemInfo.getString("name");
            String bizObject = initItemInfo.getString("mainentityid");
            int unFinishDataNum = 0;
            if (HRStringUtils.isNotEmpty((bizObject))) {
                unFinishDataNum = InitDataListServiceHelper.countUnFinishDataNum(taskId, bizObject);
            }
            if (unFinishDataNum > 0) {
                hasFail = true;
                dataUnFinishItem.add(itemId);
                failTipBuffer.append(String.format(ResManager.loadKDString("%s初始化项中存在数据未执行初始化\r\n", "InitWizardPlugin_0", "hrmp-hbss-formplugin", new Object[0]), name));
            }
        }

        // Removing the failed ids changes the caller's set in place, so the caller's success count
        // excludes them.
        itemIdSet.removeAll(dataUnFinishItem);
        // Marks the remaining items finished; the set may be empty when every item had unfinished
        // data.
        InitDataListServiceHelper.setInitItemFinish(taskId, itemIdSet);

        if (hasFail) {
            // The caller treats an empty string as "no data errors", which lets the batch count as
            // error-free.
            return failTipBuffer.toString();
        } else {
            return "";
        }
    }

    private Set<Long> getUnFinishDependItem(Long taskId, Set<Long> allDependItemIds) {
        // The returned map has only the prerequisites that have a status record in this task,
        // keyed by item id.
        Map<Long, String> dependItemStatus = InitDataListServiceHelper.queryDependItemStatus(taskId, allDependItemIds);

        // 任务中没有依赖项状态记录时直接返回空集合
        Set<Long> taskDependItemIds = dependItemStatus.keySet();
        if (taskDependItemIds.isEmpty()) {
            // A prerequisite with no record in the task is not reported as unfinished.
            return Collections.emptySet();
        }

        Set<Long> dependItemUnFinish = Sets.newHashSetWithExpectedSize(allDependItemIds.size());
        for (Map.Entry<Long, String> taskDependItemEntry : dependItemStatus.entrySet()) {
            // Any status other than "C", including null, counts as unfinished.
            if (!HRStringUtils.equals("C", taskDependItemEntry.getValue())) {
                dependItemUnFinish.add(taskDependItemEntry.getKey());
            }
        }
        return dependItemUnFinish;
    }

    private void showFinishInitItemConfirm() {
        ConfirmCallBackListener callBack = new ConfirmCallBackListener("finishInitItemConfirm", this);
        String msg = "完成初始化后，您将不能继续在选中的初始化项内更新数据，确定完成初始化？";
        // The message is localized under key InitWizardPlugin_4. The callback id
        // "finishInitItemConfirm" is what confirmCallBack checks.
        this.getView().showConfirm(ResManager.loadKDString(msg, "InitWizardPlugin_4", "hrmp-hbss-formplugin", new Object[0]), MessageBoxOptions.OKCancel, callBack);
    }

    private String getDependItemTip(String initName, DynamicObject dependItem, boolean isFinish) {
        // Reads the prerequisite's name through its "dependitemid" reference and the dependency
        // type from the link record.
        String preName = dependItem.getDynamicObject("dependitemid").getString("name");
        String dependItemType = dependItem.getString("dependtype");
        // With isFinish false and a type other than "F", the text says the item cannot start until
        // the prerequisite is finished. validateDependItemS calls it with false for type "S" only,
        // so it always gets this text.
        if (!isFinish && !HRStringUtils.equals("F", dependItemType)) {
            return String.format(ResManager.loadKDString("前置项“%s”未完成初始化，不能开始%s的初始化，请先完成“%s”初始化\r\n", "InitWizardPlugin_3", "hrmp-hbss-formplugin",
                            new Object[0]), preName, initName,
                    preName);
        } else {
            // 其余情况：前置项不是强依赖且未完成，或当前项可以执行但前置项未完成
            return String.format(ResManager.loadKDString("%s：前置初始化项“%s”尚未完成初始化\r\n", "InitWizardPlugin_2", "hrmp-hbss-formplugin", new Object[0]), initName, preName);
        }
    }

    /**
     * 验证强依赖所有前置项是否已经完成初始化，未完成则提示
     *
     * @return true => 通过, false => 未通过
     */
    private boolean validateDependItemS(Long itemid, Long taskId) {
        // Loads every prerequisite of the item, keyed by prerequisite item id; only those with
        // dependency type "S" take part in the check.
        Map<Long, DynamicObject> dependItemMap = InitDataListServiceHelper.queryAllDependItem(itemid);
        Set<Long> itemIds = Sets.newHashSetWithExpectedSize(dependItemMap.size());
        for (Map.Entry<Long, DynamicObject> dependItemEntry : dependItemMap.entrySet()) {
            DynamicObject dependItem = dependItemEntry.getValue();
            if (HRStringUtils.equals(dependItem.getString("dependtype"), "S")) {
                itemIds.add(dependItemEntry.getKey());
            }
        }

        if (!itemIds.isEmpty()) {
            DynamicObject initItemDyo = InitDataListServiceHelper.queryInitItem(itemid);
            String initName = initItemDyo.getString("name");

            // Statuses are looked up within this task, so a strong prerequisite with no record in
            // the task does not block.
            Map<Long, String> dependItemStatus = InitDataListServiceHelper.queryDependItemStatus(taskId, itemIds);
            boolean existUnFinishItem = false;
            StringBuilder tipStringBuilder = new StringBuilder();
            for (Map.Entry<Long, String> dependItemStatusEntry : dependItemStatus.entrySet()) {
                if (!HRStringUtils.equals(dependItemStatusEntry.getValue(), "C")) {
                    existUnFinishItem = true;
                    // 构建提示语
                    tipStringBuilder.append(getDependItemTip(initName, dependItemMap.get(dependItemStatusEntry.getKey()), false)).append(";");
                }
            }
            if (existUnFinishItem) {
                this.getView().showTipNotification(tipStringBuilder.toString());
                // Returning false makes hyperLinkClick stop before opening any page.
                return false;
            }
        }
        return true;
    }

}
