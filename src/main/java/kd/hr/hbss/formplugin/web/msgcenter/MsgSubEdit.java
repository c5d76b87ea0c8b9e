/*
 * Drives the edit form for a message subscription record. It fills the header fields and the API
 * entry grid from a message publisher record, switches toolbar buttons and view status as the
 * record moves through its stages, and uses the t_hbss_subbsifield table to narrow the
 * msgpublisher and subscribebd pickers against each other. On opening, beforeBindData reloads an
 * existing subscription's publisher, while afterCreateNewData prefills a new one from a publisher
 * id passed in the custom parameters. beforeDoOperation checks the per-row API subscribe and
 * cancel actions and the statusconvert operation, which may run through a Yes/No confirm that
 * calls it again with an "afterconfirm" option. afterDoOperation then resets the buttons once an
 * operation succeeds.
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.servicehelper.MsgCenterServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 消息订阅编辑插件
 */
public class MsgSubEdit extends HRDataBaseEdit {
    /**
     * Toolbar item keys passed straight to setVisible. beforeBindData, saveDo, modifyDo and
     * cancelDo each show or hide a different subset of them to mark the record's stage.
     */
    public static final String BAR_CANCELSUB = "bar_cancelsub";
    public static final String BAR_MODIFY = "bar_modify";
    public static final String BAR_SAVE = "bar_save";
    public static final String BAR_SAVE1 = "bar_save1";
    public static final String BAR_SUBLOG = "bar_sublog";
    public static final String BAR_APISUB = "bar_apisub";
    public static final String BAR_APICANCELSUB = "bar_apicancelsub";

    /**
     * A non-null pk id means a stored subscription: show cancel and modify and hide the save and
     * API buttons. Then read the stored publisher id, copy the publisher header into the model and
     * overlay publisher API details onto the saved grid rows. For a new record, only the save
     * buttons are adjusted.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        BaseShowParameter baseShowParameter =(BaseShowParameter)this.getView().getFormShowParameter();
        if (baseShowParameter.getPkId()!=null) {
            //已有的消息订阅
            this.getView().setVisible(true,new String[]{BAR_CANCELSUB});
            this.getView().setVisible(true, new String[]{BAR_MODIFY});
            this.getView().setVisible(false,new String[]{BAR_SAVE});
            this.getView().setVisible(false,new String[]{BAR_SAVE1});
            this.getView().setVisible(false, new String[]{BAR_APISUB});
            this.getView().setVisible(false, new String[]{BAR_APICANCELSUB});
            HRBaseServiceHelper subhelper = new HRBaseServiceHelper("hbss_msgsubscriber");
            // queryOriginalOne reads the stored subscription by pk, so the publisher id here is
            // the saved one, not any value already in the model.
            DynamicObject subdy   = subhelper.queryOriginalOne("msgpublisher.id,modifytime",baseShowParameter.getPkId());
            long    id =subdy.getLong("msgpublisher.id");
            DynamicObject dy = MsgCenterServiceHelper.getPubDyById(id);
            // If the publisher lookup finds nothing, the buttons above are already set but the
            // header and grid are left as loaded.
            if (dy == null) {
                return;
            }
            model.setValue("msgpublisher",Long.valueOf(subdy.getLong("msgpublisher.id")));
            this.setMsgModel(model, dy);
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)dy.get("apientryentity");
            DynamicObjectCollection listDys = model.getEntryEntity("apientryentity");
            // Rows come from the saved subscription. An empty grid stays empty here, unlike
            // afterCreateNewData, which inserts rows.
            if (listDys != null && listDys.size() > 0) {
                this.setAPIModel(dy,dynamicObjectCollection, listDys);

            }

        }else {
            //新添的消息订阅中,把保存按钮显示出来
            this.getView().setVisible(true, new String[]{BAR_SAVE});
            // Only the save button is forced visible for a new record; the cancel, modify and API
            // buttons keep whatever visibility the form starts with.
            this.getView().setVisible(false, new String[]{BAR_SAVE1});
        }
    }

    /**
     * For every saved subscription row, scans all publisher API rows and copies the publisher's
     * current API fields onto the row whose pubapi string equals the API id string. Example: a row
     * with pubapi "100", checked against API ids 99 and 100, takes its values from the second API
     * row. Rows with no match are left unchanged. apisubstatus is never written here, so each row
     * keeps its saved subscription state. apipuberdate comes from the publisher header's
     * publishdate, not from the API row.
     */
    private void setAPIModel(DynamicObject dy,DynamicObjectCollection dynamicObjectCollection, DynamicObjectCollection listDys) {
        for (DynamicObject dyObject : listDys) {
            for (int row = 0; row < dynamicObjectCollection.size(); ++row) {
                if (StringUtils.equals(dyObject.getString("pubapi"), ((DynamicObject)dynamicObjectCollection.get(row)).getString("id"))){
                    dyObject.set("apipuber", ((DynamicObject)dynamicObjectCollection.get(row)).get("apipuber"));
                    dyObject.set("issysset", ((DynamicObject)dynamicObjectCollection.get(row)).get("issysset"));
                    dyObject.set("apipuberdate",dy.get("publishdate"));
                    dyObject.set("apienable", ((DynamicObject)dynamicObjectCollection.get(row)).get("apienable"));
                    dyObject.set("apinumber", ((DynamicObject)dynamicObjectCollection.get(row)).get("apinumber"));
                    dyObject.set("apiname", ((DynamicObject)dynamicObjectCollection.get(row)).get("apiname"));
                    dyObject.set("apidescription", ((DynamicObject)dynamicObjectCollection.get(row)).get("apidescription"));
                    dyObject.set("apiservice", ((DynamicObject)dynamicObjectCollection.get(row)).get("apiservice"));
                    dyObject.set("apimethod", ((DynamicObject)dynamicObjectCollection.get(row)).get("apimethod"));
                    dyObject.set("apicloud", ((DynamicObject)dynamicObjectCollection.get(row)).get("apicloud"));
                    dyObject.set("apiapp", ((DynamicObject)dynamicObjectCollection.get(row)).get("apiapp"));
                    dyObject.set("params", ((DynamicObject)dynamicObjectCollection.get(row)).get("params"));
                    dyObject.set("apitype", ((DynamicObject)dynamicObjectCollection.get(row)).get("apitype"));
                    // apisource is copied only when apitype equals "1"; for other types the row
                    // keeps the apisource it already had.
                    if (StringUtils.equals(((DynamicObject)dynamicObjectCollection.get(row)).getString("apitype"),"1")){
                        dyObject.set("apisource", ((DynamicObject)dynamicObjectCollection.get(row)).get("apisource.id"));
                    }

                }
            }
        }
    }

    /**
     * With a publisher selected, re-reads it, copies its header through setMsgModel and rebuilds
     * the grid from only the APIs whose apienable is "A". With no publisher, blanks the header
     * fields and empties the grid.
     */
    private void setModelValue(IDataModel model) {
        if (model.getValue("msgpublisher")!= null) {
            DynamicObject primaryKeyValue = ((DynamicObject)model.getValue("msgpublisher"));
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
            DynamicObject dy = helper.queryOne(primaryKeyValue.get("id"));
            setMsgModel(model, dy);
            // Only the enabled APIs are kept, so each one's index is the subscription's own next row index.
            List<DynamicObject> dynamicObjectCollection = ((DynamicObjectCollection)dy.get("apientryentity")).stream()
                .filter(api -> StringUtils.equals(api.getString("apienable"), "A")).toList();
            DynamicObjectCollection listDys = model.getEntryEntity("apientryentity");
            if (listDys != null && listDys.size() > 0) {
                // Clears the rows of the previously chosen publisher so the grid holds only APIs
                // of the new one.
                model.deleteEntryData("apientryentity");
            }
            model.getDataEntity(true);
            for (int row = 0; row < dynamicObjectCollection.size(); row++) {
                if (StringUtils.equals(((DynamicObject)dynamicObjectCollection.get(row)).getString("apienable"),"A")){
                    boolean b =StringUtils.equals(((DynamicObject)dynamicObjectCollection.get(row)).getString("apienable"),"A");
                    if(b) {
                        // Rows are appended in order. Example: three enabled APIs are inserted at
                        // 0, 1 and 2, each filled by setValue at that same index.
                        model.insertEntryRow("apientryentity", row);
                        model.setValue("apisource", ((DynamicObject) dynamicObjectCollection.get(row)).get("apisource.id"), row);
                        model.setValue("apipuber", ((DynamicObject) dynamicObjectCollection.get(row)).get("apipuber"), row);
                        model.setValue("issysset", ((DynamicObject) dynamicObjectCollection.get(row)).get("issysset"), row);
                        model.setValue("apipuberdate", dy.get("publishdate"), row);
                        // Every rebuilt row starts at "0", the value the cancel branch of
                        // opEntryApi rejects as not yet subscribed.
                        model.setValue("apisubstatus", "0", row);
                        model.setValue("apienable", ((DynamicObject) dynamicObjectCollection.get(row)).get("apienable"), row);
                        model.setValue("apinumber", ((DynamicObject) dynamicObjectCollection.get(row)).get("apinumber"), row);
                        model.setValue("apiname", ((DynamicObject) dynamicObjectCollection.get(row)).get("apiname"), row);
                        model.setValue("apidescription", ((DynamicObject) dynamicObjectCollection.get(row)).get("apidescription"), row);
                        model.setValue("pubapi", ((DynamicObject) dynamicObjectCollection.get(row)).get("id"), row);
                        model.setValue("apiservice", ((DynamicObject) dynamicObjectCollection.get(row)).get("apiservice"), row);
                        model.setValue("apimethod", ((DynamicObject) dynamicObjectCollection.get(row)).get("apimethod"), row);
                        model.setValue("apicloud", ((DynamicObject) dynamicObjectCollection.get(row)).get("apicloud"), row);
                        model.setValue("apiapp", ((DynamicObject) dynamicObjectCollection.get(row)).get("apiapp"), row);
                        model.setValue("params", ((DynamicObject) dynamicObjectCollection.get(row)).get("params"), row);
                        model.setValue("apitype", ((DynamicObject) dynamicObjectCollection.get(row)).get("apitype"), row);
                        if (StringUtils.equals(((DynamicObject) dynamicObjectCollection.get(row)).getString("apitype"), "1")) {
                            model.setValue("apisource", ((DynamicObject) dynamicObjectCollection.get(row)).get("apisource.id"), row);
                        }

                    }
                }
            }
        } else {
            // Header fields are reset with empty strings when the publisher is cleared.
            model.setValue("name", "");
            model.setValue("msgcode", "");
            model.setValue("msgdomain", "");
            model.setValue("msgactiontype", "");
            model.setValue("pubdate", "");
            model.setValue("msgprobo", "");
            model.setValue("msgtag", "");
            model.setValue("puber", "");
            model.setValue("usestatus", "");
            model.setValue("msgdescription", "");
            model.setValue("usestatus", "");
            model.setValue("actioncloud", "");
            model.setValue("actionapp", "");
            model.setValue("issyspreset1", "");
            DynamicObjectCollection listDys = model.getEntryEntity("apientryentity");
            if (listDys != null && listDys.size() > 0) {
                model.deleteEntryData("apientryentity");
            }
            model.getDataEntity(true);
        }
    }

    /**
     * Copies the publisher header into the subscription model. Reference fields are set by id
     * through the "x.id" paths, description goes into msgdescription and issyspreset goes into
     * issyspreset1. beforeBindData and afterCreateNewData call it only after checking that dy is
     * not null.
     */
    private void setMsgModel(IDataModel model, DynamicObject dy) {
        model.setValue("msgcode", dy.get("number"));
        model.setValue("msgdomain", dy.get("publishbd.id"));
        model.setValue("msgactiontype", dy.get("actiontype.id"));
        model.setValue("action", dy.get("action.id"));
        model.setValue("pubdate", dy.get("publishdate"));
        model.setValue("msgprobo", dy.get("msgprobo"));
        model.setValue("msgtag", dy.get("msgtag"));
        model.setValue("puber", dy.get("puber.id"));
        model.setValue("issubscribe", dy.get("issubscribe"));
        model.setValue("usestatus", dy.get("usestatus"));
        model.setValue("msgdescription", dy.get("description"));
        model.setValue("actioncloud", dy.get("actioncloud.id"));
        model.setValue("actionapp", dy.get("actionapp.id"));
        model.setValue("issyspreset1", dy.get("issyspreset"));
        model.setValue("name", dy.get("name"));
    }

    /**
     * Marks the model unchanged after binding, so values written by setMsgModel and setAPIModel
     * are not reported as unsaved user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel().setDataChanged(false);
        this.setViewStatus();
    }

    /**
     * Maps the form's VIEW or EDIT show status onto the matching bill status through a BillView
     * cast. Any other status, such as a new record, leaves the bill status as it is.
     */
    private void setViewStatus() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            BillView view = (BillView)this.getView();
            view.setBillStatus(BillOperationStatus.VIEW);
        } else if (OperationStatus.EDIT.equals(status)) {
            BillView view = (BillView)this.getView();
            view.setBillStatus(BillOperationStatus.EDIT);
        }

    }

    /**
     * Copies number into msgsubno and sets suber to the current user. If a primaryKeyValue custom
     * parameter is present, it locks the publisher picker, fills the header and one grid row per
     * enabled API, and limits the subscribebd picker to that publisher.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        model.setValue("msgsubno", model.getValue("number"));
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        model.setValue("suber", RequestContext.get().getUserId());
        if (params.get("primaryKeyValue") != null) {
            // The parameter is parsed through its string form, so both "123" and 123L give the id
            // 123. A non-numeric value throws NumberFormatException.
            Long primaryKeyValue = Long.valueOf(params.get("primaryKeyValue").toString());
            Control control = this.getView().getControl("msgpublisher");
            // The publisher came from the caller, so the picker is disabled to keep the
            // subscription tied to it.
            control.getView().setEnable(Boolean.FALSE, new String[]{"msgpublisher"});
            DynamicObject dy = MsgCenterServiceHelper.getPubDyById(primaryKeyValue);
            // When the lookup returns null, the picker stays disabled but empty and no rows are
            // added.
            if (dy!=null) {
                model.setValue("msgpublisher", primaryKeyValue);
                this.setMsgModel(model, dy);
                List<DynamicObject> dynamicObjectCollection = ((DynamicObjectCollection)dy.get("apientryentity")).stream()
                    .filter(api -> StringUtils.equals(api.getString("apienable"), "A")).toList();
                for (int row = 0; row < dynamicObjectCollection.size(); row++) {
                    boolean b =StringUtils.equals(((DynamicObject)dynamicObjectCollection.get(row)).getString("apienable"),"A");
                    if(b) {
                        // Only APIs whose apienable is "A" are kept above, so the row index is the
                        // subscription's own next row index.
                        model.insertEntryRow("apientryentity", row);
                        model.setValue("apipuber", ((DynamicObject) dynamicObjectCollection.get(row)).get("apipuber"), row);
                        model.setValue("issysset", ((DynamicObject) dynamicObjectCollection.get(row)).get("issysset"), row);
                        model.setValue("apipuberdate", dy.get("publishdate"), row);
                        model.setValue("apisubstatus", "0", row);
                        model.setValue("apienable", ((DynamicObject) dynamicObjectCollection.get(row)).get("apienable"), row);
                        model.setValue("apinumber", ((DynamicObject) dynamicObjectCollection.get(row)).get("apinumber"), row);
                        model.setValue("apiname", ((DynamicObject) dynamicObjectCollection.get(row)).get("apiname"), row);
                        model.setValue("apidescription", ((DynamicObject) dynamicObjectCollection.get(row)).get("apidescription"), row);
                        model.setValue("pubapi", ((DynamicObject) dynamicObjectCollection.get(row)).get("id"), row);
                        model.setValue("apiservice", ((DynamicObject) dynamicObjectCollection.get(row)).get("apiservice"), row);
                        model.setValue("apimethod", ((DynamicObject) dynamicObjectCollection.get(row)).get("apimethod"), row);
                        model.setValue("apicloud", ((DynamicObject) dynamicObjectCollection.get(row)).get("apicloud"), row);
                        model.setValue("apiapp", ((DynamicObject) dynamicObjectCollection.get(row)).get("apiapp"), row);
                        model.setValue("params", ((DynamicObject) dynamicObjectCollection.get(row)).get("params"), row);
                        model.setValue("apitype", ((DynamicObject) dynamicObjectCollection.get(row)).get("apitype"), row);
                        if (StringUtils.equals(((DynamicObject) dynamicObjectCollection.get(row)).getString("apitype"), "1")) {
                            model.setValue("apisource", ((DynamicObject) dynamicObjectCollection.get(row)).get("apisource.id"), row);
                        }
                    }
                }
                // Limits subscribebd to the base data linked to this publisher in
                // t_hbss_subbsifield.
                if (this.getModel().getValue("msgpublisher") != null) {
                    this.setSubScribebdQFilterByF7();
                }
            }
        }
    }

    /**
     * Routes by operate key: save and save1 go to saveDo, statusconvert to cancelDo and modify to
     * modifyDo. Each handler acts only when the operation succeeded, and other keys do nothing
     * here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "save":
                this.saveDo(opResult);
                break;
            case "save1":
                this.saveDo(opResult);
                break;
            case "statusconvert":
                this.cancelDo(opResult);
                break;
            case "modify":
                this.modifyDo(opResult);
            default:
        }
    }

    /**
     * Switches to editing: hides modify and save, shows save1 and both API buttons, and sets the
     * view to EDIT. The cancel-subscription button keeps its current visibility.
     */
    private void modifyDo(OperationResult opResult) {
        if (opResult != null && opResult.isSuccess()) {
            this.getView().setVisible(false, new String[]{BAR_MODIFY});
            this.getView().setVisible(false, new String[]{BAR_SAVE});
            this.getView().setVisible(true, new String[]{BAR_SAVE1});
            this.getView().setVisible(true, new String[]{BAR_APISUB});
            this.getView().setVisible(true, new String[]{BAR_APICANCELSUB});
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * After a successful statusconvert, hides the cancel, modify and both save buttons. The API
     * buttons are not touched.
     */
    private void cancelDo(OperationResult opResult) {
        if (opResult != null && opResult.isSuccess()) {
            this.getView().setVisible(false, new String[]{BAR_CANCELSUB});
            this.getView().setVisible(false, new String[]{BAR_MODIFY});
            this.getView().setVisible(false, new String[]{BAR_SAVE});
            this.getView().setVisible(false, new String[]{BAR_SAVE1});
        }
    }

    /**
     * Returns to read-only: shows cancel and modify, hides the save and API buttons, sets the view
     * to VIEW and runs the refresh operation.
     */
    private void saveDo(OperationResult opResult) {
        if (opResult != null && opResult.isSuccess()) {
            this.getView().setVisible(true, new String[]{BAR_CANCELSUB});
            this.getView().setVisible(true, new String[]{BAR_MODIFY});
            this.getView().setVisible(false, new String[]{BAR_SAVE});
            this.getView().setVisible(false, new String[]{BAR_SAVE1});
            this.getView().setVisible(false, new String[]{BAR_APISUB});
            this.getView().setVisible(false, new String[]{BAR_APICANCELSUB});
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * apisub and apisubcancel go to opEntryApi with target row status "1" or "0". statusconvert
     * first checks the publisher's issubscribe value and may cancel the operation or ask the user
     * to confirm it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fop = (FormOperate) args.getSource();
        String operateKey = fop.getOperateKey();
        switch (operateKey) {
            case "apisub":
                this.opEntryApi(args,"1");
                break;
            case "apisubcancel":
                this.opEntryApi(args,"0");
                break;
            case"statusconvert":
                FormOperate operate = (FormOperate) args.getSource();
                // Reads issubscribe fresh from the publisher record rather than the copy in the
                // model, and expects msgpublisher to be filled.
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("msgpublisher");
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
                DynamicObject dy = helper.queryOne("issubscribe",dynamicObject.get("id"));
                //获取消息发布表订阅属性
                String  issubscribe = dy.getString("issubscribe");
                // Value "1" always rejects cancelling. Values other than "1" and "3" let the
                // operation run without a prompt.
                if (StringUtils.equals("1",issubscribe)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前订阅消息不允许取消订阅","MsgSubEdit_0", "hrmp-hbss-formplugin"));
                    args.setCancel(true);
                    return;
                }
                //选择框（可取消）
                if ( StringUtils.equals("3",issubscribe)){
                    // Confirmation round trip: the first call has no afterconfirm variable, so it
                    // shows the Yes/No dialog and cancels. On Yes, confirmCallBack calls
                    // statusconvert again with an option that already holds afterconfirm, so this
                    // check passes and the operation runs.
                    RefObject<String> afterConfirm = new RefObject();
                    if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
                        this.getView().showConfirm(ResManager.loadKDString("取消订阅后将不再收到消息推送，确认取消吗？","MsgSubEdit_1", "hrmp-hbss-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
                        args.setCancel(true);
                    }
                    // Written after the check on both paths. On the confirmed call the option
                    // already carries the value.
                    operate.getOption().setVariableValue("afterconfirm", "true");
                }
            default:
        }

    }


    /**
     * 此方法用于处理当确认框关闭后.
     * @param e 确认框关闭事件
     */
    @Override
    public  void confirmCallBack(MessageBoxClosedEvent e){
        super.confirmCallBack(e);
        // Matches the id given to ConfirmCallBackListener in beforeDoOperation, so only that
        // dialog triggers a new call. A No answer leaves the earlier cancellation in place.
        if (e.getCallBackId().equals("callBackId")) {
            int result = e.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("statusconvert", operateOption);

            }
        }

    }


    /**
     * A header substatus of "0" blocks any API row change. Otherwise exactly one grid row must be
     * selected. For that row, a subscribe request on a row already at "1", or a cancel request on
     * a row already at "0", shows an error and cancels the operation. Example: one selected row at
     * "0" with status "1" becomes "1" and the operation continues.
     */
    private void opEntryApi(BeforeDoOperationEventArgs args,String status) {
        String substatus = (String)this.getModel().getValue("substatus");
        if (StringUtils.equals(substatus, "0")) {
            this.getView().showErrorNotification(ResManager.loadKDString("订阅消息处于未被订阅状态，api消息不能修改状态", "MsgSubEdit_2", "hrmp-hbss-formplugin"));
            args.setCancel(true);
        } else {
            EntryGrid entity = (EntryGrid)this.getControl("apientryentity");
            int[] entrySelRowIndexs = entity.getSelectRows();
            if (entrySelRowIndexs.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据", "MsgSubEdit_3", "hrmp-hbss-formplugin"));
                args.setCancel(true);
            } else if (entrySelRowIndexs.length > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅能操作一条数据", "MsgSubEdit_6", "hrmp-hbss-formplugin"));
                args.setCancel(true);
            } else {
                // Runs once, because the checks above leave exactly one selected index.
                for (int index : entrySelRowIndexs) {
                    String apisubstatus    =  (String)this.getModel().getValue("apisubstatus", index);
                    DynamicObject apisource= (DynamicObject)this.getModel().getValue("apisource", index);
                    // The message names the API by the apisource's name when one is set, and
                    // otherwise by the row's apiname.
                    String apiname = apisource != null ? apisource.getString("name") : String.valueOf(this.getModel().getValue("apiname", index));
                    if (StringUtils.equals("1", status)) {
                        if (StringUtils.equals("1", apisubstatus)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("API【%s】已被订阅", "MsgSubEdit_4", "hrmp-hbss-formplugin"), apiname));
                            args.setCancel(true);
                        }
                        this.getModel().setValue("apisubstatus", "1", index);
                    } else {
                        if (StringUtils.equals("0", apisubstatus)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("API【%s】未被订阅", "MsgSubEdit_5", "hrmp-hbss-formplugin"), apiname));
                            args.setCancel(true);
                        }
                        this.getModel().setValue("apisubstatus", "0", index);
                    }
                }
            }
        }

    }

    /**
     * Field keys are compared without case. Changing msgpublisher rebuilds the form through
     * setModelValue and then narrows subscribebd. A change to number mirrors it into msgsubno. A
     * change to consumerapp fills consumercloud from the app's cloud. A change to subscribebd
     * narrows msgpublisher.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        IDataModel model = this.getModel();
        if (StringUtils.equalsIgnoreCase(fieldKey, "msgpublisher")) {
            //根据消息账号反查关联表，限定订阅消息的可选范围
            this.setModelValue(model);
            if (this.getModel().getValue("msgpublisher") != null) {
                this.setSubScribebdQFilterByF7();
            } else {
                // With no publisher chosen, subscribebd is limited to every base data id that
                // appears in the link table, not to one publisher's.
                StringBuilder selectSql = new StringBuilder();
                selectSql.append("select fbasedataid as \"basedataid\" ").append(" from t_hbss_subbsifield");
                List<String> ids = HRDBUtil.query(new DBRoute("hbss"), selectSql.toString(), null, new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws Exception {
                        // Collects each row's id as a string. The resulting list feeds the "in"
                        // filter, so the picker offers only ids present in the table.
                        List<String> extendDatalist = new ArrayList(16);

                        while(rs.next()) {
                            extendDatalist.add(rs.getString("basedataid"));
                        }

                        return extendDatalist;
                    }
                });
                BasedataEdit calrulevF7 = (BasedataEdit)this.getControl("subscribebd");
                QFilter qFilter = new QFilter("id", "in", ids);
                calrulevF7.setQFilter(qFilter);
            }
        } else if (StringUtils.equalsIgnoreCase(fieldKey, "number")) {
            model.setValue("msgsubno", model.getValue("number"));
        } else if (StringUtils.equalsIgnoreCase(fieldKey, "consumerapp")) {
            DynamicObject appDynamicObject = (DynamicObject) model.getValue("consumerapp");
            if(appDynamicObject!=null) {
                // Looks up the business cloud that owns the chosen app by its id and stores that
                // cloud's id.
                DynamicObject cloudDynamicObject = BizCloudServiceHelp.getBizCloudByAppID(String.valueOf(appDynamicObject.get("id")));
                model.setValue("consumercloud", cloudDynamicObject.get("id"));
            }else{
                //如果应用没有值了，则清空云
                model.setValue("consumercloud", null);
            }
        }else if (StringUtils.equalsIgnoreCase(fieldKey, "subscribebd")) {
            //当订阅消息改变时，消息账号也有对应范围的值出现
            this.setMsgpublisherQFilterByF7();
        }
    }

    /**
     * Works as the reverse of setSubScribebdQFilterByF7, since the link table pairs fid
     * (publisher) with fbasedataid (subscribebd). Example: with rows (10,7), (11,7) and (10,8),
     * choosing subscribebd 7 limits msgpublisher to 10 and 11. With no subscribebd, msgpublisher
     * is limited to every fid in the table.
     */
    private void setMsgpublisherQFilterByF7() {
        if (this.getModel().getValue("subscribebd") != null) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("subscribebd");
            StringBuilder selectSql = new StringBuilder();
            selectSql.append("select fid as \"id\" ").append(" from t_hbss_subbsifield").
                    append(" where fbasedataid = (").append(dynamicObject.getString("id")).append(')');
            List<String> ids = HRDBUtil.query(new DBRoute("hbss"), selectSql.toString(), null, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> extendDatalist = new ArrayList<>(16);
                    while (rs.next()) {
                        extendDatalist.add(rs.getString("id"));
                    }
                    return extendDatalist;
                }
            });
            BasedataEdit calrulevF7 = (BasedataEdit) this.getControl("msgpublisher");
            QFilter qFilter = new QFilter("id", "in", ids);
            calrulevF7.setQFilter(qFilter);
        } else {
            StringBuilder selectSql = new StringBuilder();
            selectSql.append("select fid as \"id\" ").append(" from t_hbss_subbsifield");
            List<String> ids = HRDBUtil.query(new DBRoute("hbss"), selectSql.toString(), null, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> extendDatalist = new ArrayList<>(16);
                    while (rs.next()) {
                        extendDatalist.add(rs.getString("id"));
                    }
                    return extendDatalist;
                }
            });
            // Same picker as the filtered branch, so clearing subscribebd widens the publisher
            // choices back to all linked publishers.
            BasedataEdit calrulevF7 = (BasedataEdit) this.getControl("msgpublisher");
            QFilter qFilter = new QFilter("id", "in", ids);
            calrulevF7.setQFilter(qFilter);
        }
    }

    /**
     * Limits subscribebd to the fbasedataid values paired with the current publisher. Example:
     * with rows (10,7) and (10,8), publisher 10 offers 7 and 8. Both callers check that
     * msgpublisher is not null before calling.
     */
    private void setSubScribebdQFilterByF7() {
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("msgpublisher");
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select fbasedataid as \"basedataid\" ").append(" from t_hbss_subbsifield").append(" where fid = (").append(dynamicObject.getString("id")).append(')');
        List<String> ids = HRDBUtil.query(new DBRoute("hbss"), selectSql.toString(), null, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> extendDatalist = new ArrayList(16);
                while (rs.next()) {
                    extendDatalist.add(rs.getString("basedataid"));
                }

                return extendDatalist;
            }
        });
        BasedataEdit calrulevF7 = (BasedataEdit) this.getControl("subscribebd");
        QFilter qFilter = new QFilter("id", "in", ids);
        calrulevF7.setQFilter(qFilter);
    }
}
