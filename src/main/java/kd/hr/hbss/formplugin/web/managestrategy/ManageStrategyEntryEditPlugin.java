/*
 * Editing plugin for the strategy entry grid entryentity. After the newentry operation, it fills
 * in the new row's default status, type, effective date and organization, and locks four of its
 * cells. The delete, enable and disable toolbar clicks all go through doItemClick, which checks
 * each selected row with doValidateOneStrategyEntry. Enable and disable write the new entryenable
 * value right away for each row that passes. The result is shown as a success notification, or as
 * a modal operation-result form with counts and the joined error messages.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 管理策略-基本信息
 */
public class ManageStrategyEntryEditPlugin extends HRDataBaseEdit {

    /**
     * Form id, app id and custom-parameter keys used by showFatalErrorMessage to open the
     * operation-result form and fill its title, message, hasMore flag and operation name.
     */
    private static final String APPID = "hbss";
    private static final String PAGE_FORMID = "bos_operationresult";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ERRORMSG = "errorMsg";
    private static final String KEY_HASMORE = "hasMore";
    private static final String KEY_OPERATENAME = "operateName";

    /**
     * Operation names used to choose the validation branch; the same value is passed to the result
     * form as operateName.
     */
    private static final String OPERATE_DELETE = "delete";
    private static final String OPERATE_DISABLE = "disable";
    private static final String OPERATE_ENABLE = "enable";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only this toolbar is registered; its items deleteentry, enablebtn and entrydisable are
        // routed by item key below, newentry by its operation in afterDoOperation.
        String [] itemClickKeys = {"advcontoolbarap"};
        this.addItemClickListeners(itemClickKeys);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "deleteentry":
                beforeDelItemClick(evt);
                break;
            case "enablebtn":
                beforeEnableItemClick(evt);
                break;
            case "entrydisable":
                beforeDisableItemClick(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // New rows are filled after the newentry operation, once the added row is the current
        // row of entryentity.
        switch (key) {
            case "newentry":
                afterNewItemClick();
                break;
            default:
                break;
        }
    }

    /**
     * Assumes the header orgteam field is already set, because getLong is called on it without a
     * null check.
     */
    public void afterNewItemClick(){
        IDataModel dataModel = this.getModel();
        // 获取当前操作行
        int entryRowIndex = dataModel.getEntryCurrentRowIndex("entryentity");
        // 行管理组织
        DynamicObject adminorg = (DynamicObject) this.getModel().getValue("orgteam");
        Long orgId = adminorg.getLong("id");
        // 启用默认为待启用
        dataModel.setValue("entryenable", "2", entryRowIndex);
        // 策略关联类型：自定义策略
        dataModel.setValue("strategyentrytype", "1", entryRowIndex);
        // 所属策略生效日期
        dataModel.setValue("entryeffdt", dataModel.getDataEntity().get("effdt"), entryRowIndex);
        // 自定义策略 公司设置
        dataModel.setValue("entryorgteam", orgId, entryRowIndex);
        // 策略关联类型：自定义策略，默认策略、人员范围、继承公司不可编辑
        this.getView().setEnable(false, entryRowIndex,  "strategyentrytype");
        this.getView().setEnable(false, entryRowIndex, "entrydefstrategy");
        this.getView().setEnable(false, entryRowIndex, "entryhrbu");
        this.getView().setEnable(false, entryRowIndex, "entryinheritedorg");
    }

    /**
     * 删除按钮前
     */
    public void beforeDelItemClick(BeforeItemClickEvent evt){
        // Each toolbar handler only picks localized texts; titleMsg takes three %s values: total
        // selected, succeeded, failed.
        String successMsg = ResManager.loadKDString("删除成功！", "ManageRelStrategyRpPlugin_14", "hrmp-hbss-formplugin", new Object[0]);
        String titleMsg = ResManager.loadKDString("共%s张单据，删除成功%s张，失败%s张", "ManageRelStratgyRpPlugin_22", "hrmp-hbss-formplugin", new Object[0]);
        doItemClick(evt, OPERATE_DELETE, successMsg, titleMsg);
    }

    /**
     * 禁用按钮前
     */
    public void beforeDisableItemClick(BeforeItemClickEvent evt){
        String successMsg = ResManager.loadKDString("禁用成功！", "ManageRelStrategyRpPlugin_20", "hrmp-hbss-formplugin", new Object[0]);
        String titleMsg = ResManager.loadKDString("共%s张单据，禁用成功%s张，失败%s张", "ManageRelStratgyRpPlugin_24", "hrmp-hbss-formplugin", new Object[0]);
        doItemClick(evt, OPERATE_DISABLE, successMsg, titleMsg);
    }

    /**
     * 启用按钮前
     */
    public void beforeEnableItemClick(BeforeItemClickEvent evt){
        String successMsg = ResManager.loadKDString("启用成功！", "ManageRelStrategyRpPlugin_17", "hrmp-hbss-formplugin", new Object[0]);
        String titleMsg = ResManager.loadKDString("共%s张单据，启用成功%s张，失败%s张", "ManageRelStratgyRpPlugin_23", "hrmp-hbss-formplugin", new Object[0]);
        doItemClick(evt, OPERATE_ENABLE, successMsg, titleMsg);
    }

    /**
     * 按钮点击事件
     * 获取所选中行
     * 生成错误信息
     * 返回结果
     */
    private void doItemClick(BeforeItemClickEvent evt, String operate, String successMsg, String titleMsg) {

        IDataModel dataModel = this.getModel();
        EntryGrid strategyEntryGrid = this.getView().getControl("entryentity");
        int[] selectRows = strategyEntryGrid.getSelectRows();
        // 提醒选择一条值
        if (selectRows.length < 1) {
            shwoTipNotification(evt, ResManager.loadKDString("请先选择一条数据！", "ManageRelStrategyRpPlugin_12", "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        int selectRowCount = selectRows.length;
        int errorRowCount = 0;
        // successRows is sized for the worst case, where every row passes, and index counts the
        // slots filled; only the first index entries are meaningful.
        int[] successRows = new int[selectRows.length];
        int index = 0;
        List<String> errorMsgs = new ArrayList<>();
        // Rows are checked one at a time, and enable or disable changes a passing row at once, so
        // in a mixed selection the good rows are already changed when the error dialog appears.
        for(int selectRow : selectRows){
            DynamicObject entry = dataModel.getEntryRowEntity("entryentity", selectRow);
            String result = doValidateOneStrategyEntry(entry,operate,selectRow);
            if (result != null) {
                errorRowCount++;
                errorMsgs.add(result);
            } else {
                successRows[index] = selectRow;
                index++;
            }
        }
        if (errorRowCount == 0) {   // 0个错误， 提示操作成功
            shwoSuccessNotification(evt, successMsg);
        } else {
            // For delete, the grid selection is cut down to the rows that passed, by trimming
            // successRows to index entries.
            if (HRStringUtils.equals(operate, OPERATE_DELETE)) {
                //删除时选中成功的
                strategyEntryGrid.selectRows(Arrays.copyOf(successRows, index), 0);
            }
            // Example: 5 rows are selected and 2 fail, so the title is formatted with 5, 3 and 2.
            String title = String.format(titleMsg, selectRowCount, selectRowCount - errorRowCount,errorRowCount);
            String errorMsg = buildErrorMsg(errorMsgs);
            // 显示错误提醒框
            showFatalErrorMessage(title,errorMsg,operate);
        }

    }

    /**
     *
     * 判断该条数据操作状态，返回错误信息
     */
    private String doValidateOneStrategyEntry(DynamicObject strategyEntry,String operate, int rowIndex) {
        // Returns null when the row passes and a localized message when it does not; an unknown
        // operation always passes.
        switch (operate) {
            case OPERATE_DELETE:
                String enable = strategyEntry.getString("entryenable");
                // 仅能删除待启用的数据 否则返回报错信息
                if (!HRStringUtils.equals("2", enable)) {
                    return ResManager.loadKDString("仅能删除待启用的数据！", "ManageRelStratgyRpPlugin_13", "hrmp-hbss-formplugin", new Object[0]);
                }
                break;
            case OPERATE_DISABLE:
                String enables = strategyEntry.getString("entryenable");
                // Disable rejects status "2" and strategy type "0" (rows that are not custom
                // strategies); a row that is already "0" passes and is written again.
                if (HRStringUtils.equals(enables, "2")) {
                    return ResManager.loadKDString("仅能禁用已启用的数据！", "ManageRelStratgyRpPlugin_18", "hrmp-hbss-formplugin", new Object[0]);
                }
                String strategyEntryType = strategyEntry.getString("strategyentrytype");
                if (HRStringUtils.equals(strategyEntryType, "0")) {
                    return ResManager.loadKDString("仅能禁用自定义策略的数据！", "ManageRelStratgyRpPlugin_25", "hrmp-hbss-formplugin", new Object[0]);
                }
                this.getModel().setValue("entryenable", "0", rowIndex);

                break;
            case OPERATE_ENABLE:
                // Enable rejects only status "1", so rows at "2" or "0" both become "1".
                enables = strategyEntry.getString("entryenable");
                if (HRStringUtils.equals(enables, "1")) {
                    return ResManager.loadKDString("数据已为启用状态！", "ManageRelStratgyRpPlugin_16", "hrmp-hbss-formplugin", new Object[0]);
                }
                this.getModel().setValue("entryenable", "1", rowIndex);

                break;
            default:
                break;
        }
        return null;
    }

    /**
     * 显示提示提醒框
     */
    private void shwoTipNotification(BeforeItemClickEvent evt, String message) {
        // Shows the tip, pushes the view's pending actions with sendFormAction, then cancels the
        // click.
        this.getView().showTipNotification(message);
        this.getView().sendFormAction(this.getView());
        evt.setCancel(true);
    }

    /**
     * 显示成功提醒框
     */
    private void shwoSuccessNotification(BeforeItemClickEvent evt, String message) {
        this.getView().showSuccessNotification(message);
        this.getView().sendFormAction(this.getView());
    }

    /**
     * 构造错误信息
     */
    private String buildErrorMsg(List<String> errorMsgs) {
        // Each message ends with a line break, inside a scrolling div that wraps long words.
        StringBuilder result = new StringBuilder("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        for (String errorMsg : errorMsgs) {
            result.append(errorMsg).append("<br/>");
        }
        result.append("</div>");
        return result.toString();
    }

    /**
     * 显示错误提示框
     */
    private void showFatalErrorMessage(String title, String errorMsg, String operateName) {
        // Opens the result form as a modal child of this page, with no title bar, passing the
        // title, the HTML message and the operation name as custom parameters; hasMore is always
        // false.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(PAGE_FORMID);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCustomParam(KEY_TITLE,title);
        formShowParameter.setCustomParam(KEY_ERRORMSG,errorMsg);
        formShowParameter.setCustomParam(KEY_HASMORE, false);
        formShowParameter.setCustomParam(KEY_OPERATENAME, operateName);
        formShowParameter.setAppId(APPID);
        formShowParameter.setShowTitle(false);
        this.getView().showForm(formShowParameter);
        this.getView().sendFormAction(this.getView());
    }
}
