/*
 * Builds an initialization data-entry page whose grid columns come from the import template linked
 * to the initialization plan and item passed in as custom parameters, fills the grid with business
 * records imported under the current task, and handles the page's delete, complete, import and
 * refresh operations. The entry layout from createDynamicEntryAp is used three times: its columns
 * go to the client in loadCustomControlMetas, its runtime controls are added to the grid in
 * beforeBindData, and getEntityType registers the same template fields as properties on a cloned
 * entity type. createNewData then queries the business entity and converts each record into an
 * entry row, and entryGridBindData rewrites the row payload so values line up with the dynamic
 * columns. The custom parameters inititemid, initplanid and inittaskid are shared by all these
 * steps, and the template field list is read from the page cache under "init_stdpage_cache" when
 * that entry is present.
 */
package kd.hr.hbss.formplugin.web.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.model.InitApiResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbss.bussiness.service.init.InitDataListService;
import kd.hr.hbss.bussiness.servicehelper.init.InitDataListServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.init.InitStdServiceHelper;
import kd.hr.hbss.formplugin.web.init.util.InitFieldStrategyFactory;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * @description 初始化数据集中录入界面的单据插件[plugin]
*/
public class InitStdPagePlugin extends HRDynamicFormBasePlugin implements EntryGridBindDataListener {

    /**
     * Runs before the form opens: it turns on timer-elapsed events and uses the initialization
     * item's name as the caption; if no item is found, the default caption stays.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        showParameter.setListentimerElapsed(true);
        // The custom parameter is cast to Long, so it must have been stored as a Long or be null;
        // any other type fails here with a ClassCastException.
        DynamicObject initItemDyo = InitDataListServiceHelper
                .queryInitItem((Long) showParameter.getCustomParam("inititemid"));
        if(Objects.nonNull(initItemDyo)) {
            showParameter.setCaption(initItemDyo.getString("name"));
        }
    }

    /**
     * Sends only the "columns" part of the generated entry control to the client under id
     * entryentity, so the grid shows one column per template field in addition to the designed
     * ones.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        EntryAp entryAp = createDynamicEntryAp((Long) showParameter.getCustomParam("initplanid"),(Long) showParameter.getCustomParam("inititemid"));
        // 16 is only a capacity hint; the map holds just the two keys below.
        Map<String, Object> mapEntry = Maps.newHashMapWithExpectedSize(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * Registers this plugin as the grid's data-bind listener; without it entryGridBindData is
     * never called and rows would keep the default payload layout.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid grid = this.getView().getControl("entryentity");
        grid.addDataBindListener(this);
    }

    /**
     * Opens the import start form as a modal, but first refuses when the task's item is already in
     * status "C", and stores the batch and item ids in the "hbss" app cache for the import flow.
     */
    private void openImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbss_initimportstart");
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();

        // This is the same view's show parameter as formShowParameter, so all three ids below come
        // from one set of custom parameters.
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();

        Long initItemId = (Long) currShowParameter.getCustomParam("inititemid");// 初始化项目id
        Long initPlanId = (Long) currShowParameter.getCustomParam("initplanid");// 初始化计划id
        Long batchId = (Long) formShowParameter.getCustomParam("inittaskid");// 当前任务id
        Long templateid = InitDataListServiceHelper.queryPlanTemplateId(initPlanId, initItemId);// 模板id
        String initTaskItemStatus = InitDataListServiceHelper.queryInitTaskItemStatus(batchId, initItemId);
        // Only the exact status "C" blocks the import; a null or any other status falls through
        // and the import page opens.
        if (HRStringUtils.equals("C", initTaskItemStatus)) {
            // 该初始化项已经设置为完成初始化，不能再引入数据
            String checkImportTips = ResManager.loadKDString("该初始化项已经设置为完成初始化，不能再引入数据",
                    "InitStdPagePlugin_7", "hrmp-hbss-formplugin");
            this.getView().showErrorNotification(checkImportTips);
            return;
        }
        // 当前引入导入模板所在实体
        String bizObject = InitDataListServiceHelper.queryImptTemplateBizobject(templateid);

        // The template's entity type is loaded here only to supply its localized display name as
        // the list name below.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(bizObject);
        // Both keys start with the global session id, one followed by the entity number and the
        // other by the account id, so values written in one session never overwrite those of
        // another session.
        String CacheKey = RequestContext.get().getGlobalSessionId() + bizObject;// 本次批量引入在当前table的缓存key
        String itemIdcacheKey = RequestContext.get().getGlobalSessionId() + RequestContext.get().getAccountId();

        IHRAppCache iHRAppCache = HRAppCache.get("hbss");
        // 改用缓存来传递批次
        iHRAppCache.put(CacheKey, String.valueOf(batchId));
        // Values are stored as strings through String.valueOf, so a missing id is stored as the
        // text "null" and not as an absent entry.
        iHRAppCache.put(itemIdcacheKey, String.valueOf(initItemId));

        String billFormId = bizObject;
        String listName = mainType.getDisplayName().getLocaleValue();
        showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
        showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
        showParameter.setCustomParam("BillFormId", billFormId);
        showParameter.setCustomParam("ListName", listName);
        showParameter.setCustomParam("OperateKey", "importData");// 传递按钮标识
        // The import page receives the fully qualified class name of the import plugin as a plain
        // string parameter.
        showParameter.setCustomParam("ImportPlugin", "kd.hr.hbss.formplugin.web.init.HRinitImportPlugin");
        showParameter.setCustomParam("templateId", templateid);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


    /**
     * Works on a clone of the original entity type, so registering the template fields changes
     * only the copy used by this form and not the object the event supplied. A failed clone is
     * rethrown as a KDException carrying the error code "LoadCustomControlMetasSample" and the
     * cause's message.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Replaces the platform's empty new data with an entity whose entry rows are filled from the
     * business entity query in createDynamicObjectData.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        DynamicObject dataEntity = createDynamicObjectData();
        e.setDataEntity(dataEntity);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormView formView = (FormView) e.getSource();
        // The status is compared with "C".equals, so the parameter does not need to be a String
        // and a null value simply leaves the buttons visible.
        if ("C".equals(formView.getFormShowParameter().getCustomParam("inititemstatus"))){
            // 如果初始化状态为已经完成初始化状态下，则隐藏所有按钮
            formView.setVisible(Boolean.FALSE,"bar_import","bar_importdetails","bar_finishinit","bar_delete","bar_refresh");
        }
        // The entry layout is rebuilt here rather than reused from loadCustomControlMetas, so the
        // metadata reads run again; the template field list can still come from the page cache.
        EntryAp dynamicEntryAp = createDynamicEntryAp((Long) formView.getFormShowParameter().getCustomParam("initplanid"),(Long) formView.getFormShowParameter().getCustomParam("inititemid"));
        EntryGrid entryGrid = (EntryGrid) formView.getControl("entryentity");
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        // Every control built from the layout, the designed fields as well as the template fields,
        // is bound to this view and appended to the grid's items so the server-side grid can
        // resolve the dynamic columns.
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(formView);
            entryGrid.getItems().add(fieldEdit);
        }
    }


    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Overwrites the event's "rows" and "dataindex" entries in place; the platform then sends
        // the modified map to the client.
        replaceGridBindData(e.getRows(), e.getData());
    }

    /**
     * Delete and complete are cancelled so the platform's own operation does not run and
     * dealInitDataOperate handles them instead; import and refresh are not cancelled, and any
     * other key passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "initdatadelete")
                ||HRStringUtils.equals(operateKey, "initdatacomplete")) {
            e.setCancel(true);
            dealInitDataOperate(operateKey);
        }
        else if(HRStringUtils.equals(operateKey,"initbatchimport")) {
            openImportPage();
        }
        else if (HRStringUtils.equals(operateKey,"inistdrefresh")){
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 处理初始化数据的操作
     * @param operateKey
     */
    private void dealInitDataOperate(String operateKey) {
        // Its Javadoc describes the purpose; the flow is: collect the selected primary keys with
        // their 1-based row numbers, split them by the service check, run delete or complete on
        // the passing ids, update statuses, report, then refresh the grid.
        EntryGrid entryGrid = this.getControl("entryentity");
        int selRowsLength = entryGrid.getSelectRows().length;
        // With no row selected, only a tip is shown and nothing is called on the service side.
        if (selRowsLength == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据", "InitSelDataTip", "hrmp-hbss-formplugin"));
            return;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long taskId = (Long)formShowParameter.getCustomParam("inittaskid");// 当前任务id
        Long itemId = (Long)formShowParameter.getCustomParam("inititemid");// 初始化项目
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        List<String> selRowPkValueList = Lists.newArrayListWithExpectedSize(selRowsLength);
        Map<String,Integer> rowNumMap = Maps.newHashMapWithExpectedSize(selRowsLength);
        // Maps each primary key to its displayed row number, e.g. grid index 0 becomes row 1,
        // which the failure messages use as "第1行".
        for(int i = 0; i < selRowsLength; i++) {
            int rowIndex = entryGrid.getSelectRows()[i];
            String pkValue = String.valueOf(dynamicObjectCollection.get(rowIndex).getPkValue());
            selRowPkValueList.add(pkValue);
            rowNumMap.put(pkValue, (rowIndex + 1));
        }
        // 基础数据校验
        List<String> unInitDataIdList = InitStdServiceHelper.queryUnInitDataId(taskId, itemId, selRowPkValueList);
        selRowPkValueList.removeAll(unInitDataIdList);
        // This is the same list object, not a copy, so after removeAll it holds exactly the ids
        // that failed the check.
        List<String> validateFailDataIdList = selRowPkValueList;

        // 无校验通过的单据
        if(unInitDataIdList.isEmpty()) {
            String validateFailTip = getInitOpFailTip(operateKey);
            // 只选中一条的提示
            if (selRowsLength == 1) {
                this.getView().showTipNotification(validateFailTip);
            } else {
                StringBuilder failTipBuffer = new StringBuilder(getValidateFailTip(operateKey, rowNumMap, validateFailDataIdList));
                String msg = getPartialFailTip(operateKey, selRowsLength, unInitDataIdList.size(),validateFailDataIdList.size());
                this.getView().showMessage(msg, failTipBuffer.toString(), MessageTypes.ImageWithText_m);
            }
            return;
        }

        InitApiResult result;
        // Only the key "initdatadelete" deletes; every other key reaching here, which from
        // beforeDoOperation can only be "initdatacomplete", completes initialization.
        if(HRStringUtils.equals(operateKey,"initdatadelete")){// 基础数据检查通过的操作
            result = InitDataListService.syncDelete(taskId, itemId, unInitDataIdList);
        }
        else {
            result = InitDataListService.syncCompleteInit(taskId, itemId, unInitDataIdList);
        }


        // 修改状态
        Long initPlanId = (Long)formShowParameter.getCustomParam("initplanid");// 初始化计划id
        // Statuses are updated before any message is shown, so a failure while building the tips
        // comes after the status change.
        updateItemStatusByApiResult(taskId,itemId,initPlanId,result);

        parseResultTip(result,operateKey,rowNumMap,validateFailDataIdList);
        // The grid is refreshed after every executed operation, whatever the result, so rows
        // reflect the new state.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 根据api调用结果，更新状态(task,plan,item)
     */
    private void updateItemStatusByApiResult(Long taskId, Long itemId, Long initPlanId,InitApiResult result) {
        // Returns early only when the call failed and reported no successes; a partial failure
        // with at least one success still moves the task item, the task and the plan from "A" to
        // "B".
        if(!result.isSuccess() && InitDataListService.getApiRstSuccessNum(result) < 1) {
            return;// 当操作单据全部失败的时候不需要更新状态
        }
        InitDataListServiceHelper.casInitTaskItemStatus(taskId,itemId,"A","B");
        InitDataListServiceHelper.casInitTaskStatus(taskId,"A","B");
        InitDataListServiceHelper.casInitPlanStatus(initPlanId,"A","B");
    }

    /**
     * Picks the message from the API result and the pre-check failures. The total is the number of
     * distinct selected keys in rowNumMap, not the raw count of selected rows.
     */
    private void parseResultTip(InitApiResult result,String operateKey, Map<String, Integer> rowNumMap, List<String> validateFailDataIdList) {
        String validateFailTip = getInitOpFailTip(operateKey);
        int selRowsLength = rowNumMap.size();
        if (result.isSuccess()) {
            // 全部成功
            if (validateFailDataIdList.isEmpty()) {
                this.getView().showSuccessNotification(getInitOpSuccessTip(operateKey));
            } else {
                StringBuilder validateFailTipBuffer = new StringBuilder(getValidateFailTip(operateKey, rowNumMap, validateFailDataIdList));
                // When the API call succeeds, every id that passed the check is counted as a
                // success, e.g. 5 selected with 2 failing the check gives success 3 and failure 2.
                int successNum = selRowsLength - validateFailDataIdList.size();
                String msg = getPartialFailTip(operateKey, selRowsLength, successNum, validateFailDataIdList.size());
                this.getView().showMessage(msg, validateFailTipBuffer.toString(), MessageTypes.ImageWithText_m);
            }
        } else {// 全部失败 或 部分失败
            // For a single row, the API's own error text is preferred, and the generic failure tip
            // is used only when that text is empty.
            if (selRowsLength == 1) {
                String apiRstErrorTip = InitDataListService.getApiRstErrorTip(rowNumMap, result);
                if (HRStringUtils.isNotEmpty(apiRstErrorTip)) {
                    this.getView().showTipNotification(apiRstErrorTip);
                }
                else {
                    this.getView().showTipNotification(validateFailTip);
                }
            } else {
                StringBuilder validateFailTipBuffer = new StringBuilder(getValidateFailTip(operateKey, rowNumMap, validateFailDataIdList));
                validateFailTipBuffer.append(InitDataListService.getApiRstErrorTip(rowNumMap, result));
                int successNum = InitDataListService.getApiRstSuccessNum(result);
                // Failures add the pre-check count to the API error count, e.g. 5 selected, 1
                // failing the check, and the API reporting 3 successes and 1 error gives total 5,
                // success 3, failure 2.
                int failNum = validateFailDataIdList.size() + InitDataListService.getApiRstErrorNum(result);
                String msg = getPartialFailTip(operateKey, selRowsLength, successNum, failNum);
                this.getView().showMessage(msg, validateFailTipBuffer.toString(), MessageTypes.ImageWithText_m);
            }
        }
    }

    /**
     * 获取校验失败提示
     */
    private String getValidateFailTip(String operateKey, Map<String,Integer> rowNumMap, List<String> validateFailDataIdList) {
        // Writes one line per failed id in the form "第{row}行:{tip};" followed by CRLF, e.g. row 4
        // during completion gives "第4行:数据已初始化;". An id missing from rowNumMap would print "null"
        // as the row.
        String validateFailTip = getInitOpFailTip(operateKey);
        StringBuilder validateFailTipBuffer = new StringBuilder();
        for (String dataId : validateFailDataIdList) {
            validateFailTipBuffer.append('第').append(rowNumMap.get(dataId)).append('行').append(":").append(validateFailTip)
                    .append(";").append("\r\n");
        }
        return validateFailTipBuffer.toString();
    }

    /**
     * 部分失败提示
     */
    private String getPartialFailTip(String operateType,int totalNum, int successNum, int failNum) {
        String partialFailTip;
        if(HRStringUtils.equals(operateType,"initdatadelete")) {
            // The three %s placeholders are filled in order with total, success and failure
            // counts; delete and non-delete operations use different resource texts.
            partialFailTip = String.format(ResManager.loadKDString("共%s张单据，删除成功%s张，失败%s张", "InitStdPagePlugin_6",
                    "hrmp-hbss-formplugin"), totalNum, successNum, failNum);
        }
        else {
            partialFailTip = String.format(ResManager.loadKDString("共%s张单据，执行成功%s张，失败%s张", "InitStdPagePlugin_4",
                    "hrmp-hbss-formplugin"), totalNum, successNum, failNum);
        }
        return partialFailTip;
    }

    /**
     * 全部成功提示
     */
    private String getInitOpSuccessTip(String operateType) {
        String successTip;
        // Any operation key other than "initdatadelete" gets the execution wording, which covers
        // completion.
        if(HRStringUtils.equals(operateType,"initdatadelete")) {
            successTip = ResManager.loadKDString("删除成功", "InitStdPagePlugin_1", "hrmp-hbss-formplugin");
        }
        else {
            successTip = ResManager.loadKDString("执行成功", "InitStdPagePlugin_2", "hrmp-hbss-formplugin");
        }
        return successTip;
    }

    /**
     * 失败提示
     */
    private String getInitOpFailTip(String operateType) {
        String validateFailTip;
        // The delete text says only uninitialized data can be deleted; all other keys get the
        // already-initialized text.
        if(HRStringUtils.equals(operateType, "initdatadelete")) {
            validateFailTip = ResManager.loadKDString("只能删除未初始化的数据", "InitStdPagePlugin_3",
                    "hrmp-hbss-formplugin");
        }
        else {
            validateFailTip = ResManager.loadKDString("数据已初始化", "InitStdPagePlugin_5",
                    "hrmp-hbss-formplugin");
        }
        return validateFailTip;
    }

    /**
     * 为动态属性列表添加数据
     */
    private void replaceGridBindData(List<RowDataEntity> list, Map<String, Object> map) {
        // Rebuilds each row as a list: slot 0 holds the row index, slot 1 the index plus one,
        // slots 2 and 3 are null, then one value per entity property, then four empty maps. The
        // first two property values are then removed, so property k ends up at position k+2, which
        // is the index recorded in dataIndex.
        List<Object> newRows = Lists.newArrayListWithExpectedSize(list.size());
        String[] FIELDS = {"rk", "seq", "id", "pid"};
        Map<String, Integer> dataIndex = Maps.newHashMapWithExpectedSize(16);
        dataIndex.put(FIELDS[0], 0);
        dataIndex.put(FIELDS[1], 1);
        dataIndex.put(FIELDS[2], 2);
        dataIndex.put(FIELDS[3], 3);
        // j keeps its start value of 2 when there are no rows, which places the four map columns
        // at 2 through 5 in the index.
        int j = 2;
        for (RowDataEntity rowData : list) {
            List<Object> row = Lists.newArrayListWithExpectedSize(16);
            row.add(rowData.getRowIndex());
            row.add(rowData.getRowIndex() + 1);
            row.add(null);
            row.add(null);
            // i is incremented before each property, so the first property is indexed 2, matching
            // slot 2 once the two removals below have shifted the later values.
            int i = 1;
            for (IDataEntityProperty dynamicProperty : rowData.getDataEntity().getDataEntityType().getProperties()) {
                i++;
                row.add(rowData.getDataEntity().get(dynamicProperty.getName()));
                dataIndex.put(dynamicProperty.getName(), i);
            }
            // j is taken from the last row processed, so all rows are assumed to share one
            // property list, which they do because they come from one entry type.
            j = i + 1;
            row.add(new HashMap(0));
            row.add(new HashMap(0));
            row.add(new HashMap(0));
            row.add(new HashMap(0));
            // Worked example with properties a, b, c, d: the row
            // [0,1,null,null,a,b,c,d,{},{},{},{}] becomes [0,1,null,null,c,d,{},{},{},{}], while
            // the index maps a→2, b→3, c→4, d→5 and j=6.
            row.remove(4);
            row.remove(4);
            newRows.add(row);
        }
        // The trailing map columns are indexed from the position after the last entity property.
        // The "id" and "seq" entries are dropped from the index map even though every row still
        // carries placeholder values at positions 1 and 2.
        dataIndex.remove("id");
        dataIndex.remove("seq");
        // Continuing the example with j=6, l, s, vi and cprop map to 6, 7, 8 and 9, the positions
        // of the four empty maps in each row.
        dataIndex.put("l", j);
        dataIndex.put("s", j + 1);
        dataIndex.put("vi", j + 2);
        dataIndex.put("cprop", j + 3);
        map.put("rows", newRows);
        map.put("dataindex", dataIndex);
    }

    /**
     * 动态注册导入模板字段属性
     */
    private void registDynamicProps(MainEntityType newMainType) {
        // Adds one simple property per template field to the cloned entity type's entryentity. The
        // strategy is chosen by the runtime class of the template's property and builds the new
        // property from the field key, display name and source property.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        InitFieldStrategyFactory initFieldStrategyFactory = InitFieldStrategyFactory.getInstance();
        // The 0L arguments are used only when there is no view and no cached list; otherwise the
        // method reads the ids from the view's custom parameters.
        for(Map<String, Object> imptTemplateEntry : getImptTemplateEntryList(0L,0L)) {
            DynamicProperty fieldProp = (DynamicProperty) imptTemplateEntry.get("fieldProp");
            entryType.registerSimpleProperty(
                    initFieldStrategyFactory.getInvokeStrategyMap(fieldProp.getClass()).createFieldProp(
                            imptTemplateEntry.get("fieldKey").toString(),
                            imptTemplateEntry.get("fieldName").toString(),
                            fieldProp));
        }
    }

    /**
     * 字段+字段中文+字段属性
     */
    private List<Map<String, Object>> getImptTemplateEntryList(Long initPlanId,Long initItemId) {
        // Returns one map per template field with the keys fieldKey, fieldName and fieldProp, in
        // the template's entry order; the LinkedHashMap keeps that key order inside each map.
        List<Map<String, Object>> result;
        // 页面缓存中已有时直接从缓存中获取
        if(Objects.nonNull(this.getPageCache()) && !HRStringUtils.isEmpty(this.getPageCache().get("init_stdpage_cache"))) {
            // A non-empty cache entry is deserialized from JSON and returned as is, and no query
            // is made.
            result = SerializationUtils.fromJsonStringToList(this.getPageCache().get("init_stdpage_cache"), Map.class);
        }
        else {
            // When a view exists, its custom parameters replace whatever ids the caller passed in.
            if(Objects.nonNull(this.getView())) {
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                initItemId = (Long) showParameter.getCustomParam("inititemid");
                initPlanId = (Long) showParameter.getCustomParam("initplanid");
            }
            Long templateid = InitDataListServiceHelper.queryPlanTemplateId(initPlanId, initItemId);// 模板id
            // 当前引入导入模板所在实体
            String bizObject = InitDataListServiceHelper.queryImptTemplateBizobject(templateid);
            // Display names and property objects are looked up by each field key on the template's
            // business entity type.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(bizObject);
            List<String> imptTemplateEntryList = InitDataListServiceHelper.queryImptTemplateEntryList(templateid);
            result = Lists.newArrayListWithExpectedSize(imptTemplateEntryList.size());
            for(String fieldKey : imptTemplateEntryList) {
                Map<String, Object> fieldMap = Maps.newLinkedHashMapWithExpectedSize(16);
                fieldMap.put("fieldKey", fieldKey);
                fieldMap.put("fieldName", mainType.getProperty(fieldKey).getDisplayName().toString());
                fieldMap.put("fieldProp", mainType.getProperty(fieldKey));
                result.add(fieldMap);
            }
        }

        return result;
    }

    private EntryAp createDynamicEntryAp(Long initPlanId,Long initItemId) {
        // 获取之前创建好的实体和表单
        String entityId = MetadataDao.getIdByNumber("hbss_initstdpage", MetaCategory.Entity);
        FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        // 表单绑定实体
        formmeta.bindEntityMetadata(entitymeta);
        // 获取分录字段对应ap
        EntryAp entryAp = new EntryAp();
        for (ControlAp<?> ap : formmeta.getItems()) {
            if (StringUtils.equals(ap.getKey(), "entryentity")) {
                entryAp = (EntryAp) ap;
                break;
            }
        }

        // 根据字段id+名称+字段属性向分录添加动态字段
        List<Map<String, Object>> imptTemplateEntryList = getImptTemplateEntryList(initPlanId,initItemId);
        InitFieldStrategyFactory initFieldStrategyFactory = InitFieldStrategyFactory.getInstance();
        // Each template field becomes an entry field control whose id and key are the field key
        // and whose caption is the field's display name; column order follows the template list.
        for (Map<String, Object> imptTemplateEntry : imptTemplateEntryList) {
            String fieldKey = (String) imptTemplateEntry.get("fieldKey");
            String fieldName = (String) imptTemplateEntry.get("fieldName");
            DynamicProperty fieldProp = (DynamicProperty) imptTemplateEntry.get("fieldProp");
            // 字段
            EntryFieldAp fieldStatusAp = new EntryFieldAp();
            fieldStatusAp.setId(fieldKey);
            fieldStatusAp.setKey(fieldKey);
            fieldStatusAp.setName(new LocaleString(fieldName));
            // The field control is built by the same strategy family that registers the property
            // in registDynamicProps, so column and property are created for the same field type.
            Field<? extends FieldProp> fieldAp = initFieldStrategyFactory.getInvokeStrategyMap(fieldProp.getClass()).createFieldAp(fieldKey, fieldProp);
            fieldAp.setEntityMetadata(entitymeta);
            fieldStatusAp.setField(fieldAp);
            entryAp.getItems().add(fieldStatusAp);
        }
        return entryAp;
    }

    /**
     *创建数据
     */
    private DynamicObject createDynamicObjectData() {
        // Uses the model's entity type, which already carries the template properties registered
        // in getEntityType, so the entry rows can hold their values.
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long initItemId = (Long) showParameter.getCustomParam("inititemid");// 初始化项目id
        Long initPlanId = (Long) showParameter.getCustomParam("initplanid");// 初始化计划id
        Long initTaskId = (Long) showParameter.getCustomParam("inittaskid");// 当前任务id
        // 获取当前初始化项目
        DynamicObject initItemDyo = InitDataListServiceHelper.queryInitItem(initItemId);
        // The business entity comes from the initialization item's mainentityid, while
        // openImportPage uses the template's bizobject.
        String bizObject = initItemDyo.getString("mainentityid");// 初始化项目引用的业务实体id
        List<Map<String, Object>> imptTemplateEntryList = getImptTemplateEntryList(initPlanId,initItemId);
        StringBuilder selectFields = new StringBuilder();// 查询字段
        for(int i=0;i<imptTemplateEntryList.size();i++) {
            selectFields.append(imptTemplateEntryList.get(i).get("fieldKey"));
            selectFields.append(",");
        }
        // The select list is the template field keys joined by commas with isinited appended last,
        // e.g. keys name and number give "name,number,isinited".
        selectFields.append("isinited");// 引入isinited字段
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(bizObject);
        // Only records whose initsource is "I" and whose batchid equals the current task id are
        // loaded.
        QFilter qfilter = new QFilter("initsource", "=", "I");
        qfilter.and("batchid", "=", initTaskId);
        DynamicObject[] dynamicObjects = serviceHelper
                .query(selectFields.toString(), new QFilter[] { qfilter });
        for (int i = 0; i < dynamicObjects.length; i++) {
            // Each queried record is converted into a new row of the entry's own type, and rows
            // keep the order returned by the query.
            rows.add(disposeDynamicObjectRowData((EntryType) (rows.getDynamicObjectType()), dynamicObjects[i]));
        }
        return dataEntity;
    }

    /**
     * 处理动态属性分录每行的数据
     */
    private DynamicObject disposeDynamicObjectRowData(EntryType curEntryType, DynamicObject bizDynamicObject) {
        // Copies one business record into an entry row: isinited is set first, then each other
        // entry property is formatted by a strategy chosen from the business entity's property
        // class.
        DynamicObject curDynamicObject = new DynamicObject(curEntryType);
        InitFieldStrategyFactory initFieldStrategyFactory = InitFieldStrategyFactory.getInstance();
        // 初始化是否
        if (bizDynamicObject.get("isinited") instanceof Boolean) {
            // A Boolean isinited is stored as "1" or "0"; any other value, including null, is
            // copied unchanged.
            curDynamicObject.set((IDataEntityProperty) curEntryType.getProperties().get("isinited"),(Boolean) bizDynamicObject.get("isinited")?"1":"0");
        }else {
            curDynamicObject.set((IDataEntityProperty) curEntryType.getProperties().get("isinited"),bizDynamicObject.get("isinited"));
        }
        for (IDataEntityProperty fieldProp : curEntryType.getProperties()) {
            String fieldKey = fieldProp.getName();
            DynamicProperty fieldProperty = bizDynamicObject.getDynamicObjectType().getProperty(fieldKey);
            // 排除序号 + 是否初始化
            if ("seq".equals(fieldKey) || "isinited".equals(fieldKey) ) {
                continue;
            }
            // Properties the business entity lacks, or whose value is null, are left at the row's
            // default value.
            if (Objects.isNull(fieldProperty) || Objects.isNull(bizDynamicObject.get(fieldKey))){
                continue;
            }
            Object fieldValue = initFieldStrategyFactory.getInvokeStrategyMap(bizDynamicObject.getDynamicObjectType().getProperty(fieldKey).getClass())
                    .getFieldFormatValue(fieldKey, fieldProperty, bizDynamicObject);
            curDynamicObject.set(fieldProp, fieldValue);
        }

        return curDynamicObject;
    }
}
