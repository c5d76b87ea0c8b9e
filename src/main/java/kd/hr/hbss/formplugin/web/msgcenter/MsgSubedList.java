/*
 * Customizes a list of message subscriptions: it keeps only rows whose substatus is 1, opens the
 * subscription form or the subscription log list from toolbar buttons, and guards the
 * statusconvert operation according to the publisher's issubscribe setting. A cancellation that
 * needs confirmation runs in two passes: the first pass shows a Yes/No box and cancels, then
 * confirmCallBack reruns the operation with the afterconfirm variable set so the second pass goes
 * through. Display values for publisher-related columns come from processDataMap, which the custom
 * data provider refills for each fetched page and packageData reads cell by cell, so getData must
 * run before the cells of that page are packaged.
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbss.bussiness.servicehelper.MsgCenterServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class MsgSubedList extends HRDataBaseList implements ClickListener {

    /**
     * Publisher details keyed by subscriber row id, replaced on each non-empty page load; rows
     * with no entry keep their ordinary display values.
     */
    private Map<Long, DynamicObject> processDataMap = new HashMap<>();


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Appended to the filters the base class already built, so it narrows the list rather than
        // replacing other conditions; substatus is compared with the string 1.
        QFilter pubStatusFilter = new QFilter("substatus", "=", "1");
        filters.add(pubStatusFilter);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_sublog":
                this.openSubLog();
                break;
            case "bar_sub":
                //新增
                BaseShowParameter formShowParameter = new BaseShowParameter();
                // ADDNEW opens an empty subscriber form rather than an existing record, which is
                // why no primary key is set here.
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                //在新页签中打开
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setFormId("hbss_msgsubscriber");

                //打开当前单据表单
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fop = (FormOperate)args.getSource();
        //当前单据操作标识
        String operateKey = fop.getOperateKey();
        // Only statusconvert gets extra checks; every other operation key passes through
        // unchanged.
        switch (operateKey) {
            case "statusconvert":
                this.statusConvert(args);
                break;
            default:
                break;
        }
    }

    /**
     * 取消订阅校验
     * 订阅控制为不可取消订阅的消息不能取消订阅
     * 订阅控制为订阅后可取消，取消前弹出二次确认提示框
     *
     * @param args 操作事件
     */
    private void statusConvert(BeforeDoOperationEventArgs args) {

        FormOperate operate = (FormOperate) args.getSource();

        ListSelectedRowCollection selectedRowCollection = args.getListSelectedData();
        // More than one selected row cancels the operation before any lookup; past this point only
        // the first selected row is read.
        if (selectedRowCollection.size() > 1) {
            getView().showErrorNotification(ResManager.loadKDString("仅能操作一条数据", "MsgSubedList_2", "hrmp-hbss-formplugin",
                    new Object[0]));
            args.setCancel(true);
            return;
        }


        // The selected subscriber record is loaded first to reach its publisher id, and then only
        // the issubscribe field of that publisher is queried.
        HRBaseServiceHelper subhelper = new HRBaseServiceHelper("hbss_msgsubscriber");
        DynamicObject subdy = subhelper.queryOne(selectedRowCollection.get(0).getPrimaryKeyValue());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
        DynamicObject dy = helper.queryOne("issubscribe", subdy.getLong("msgpublisher.id"));

        String issubscribe = dy.getString("issubscribe");

        //不允许取消订阅
        if (StringUtils.equals("1", issubscribe)) {
            getView().showErrorNotification(ResManager.loadKDString("当前订阅消息不允许取消订阅", "MsgSubedList_0",
                    "hrmp-hbss-formplugin", new Object[0]));
            args.setCancel(true);
        } else if (StringUtils.equals("3", issubscribe)) {
            RefObject<String> afterConfirm = new RefObject();
            // On the first pass the option carries no afterconfirm variable, so the confirm box is
            // shown and the operation is cancelled; the rerun from confirmCallBack carries the
            // variable, skips this block and is not cancelled.
            if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
                this.getView().showConfirm(ResManager.loadKDString("取消订阅后将不再收到消息推送，确认取消吗？",
                                "MsgSubedList_1", "hrmp-hbss-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        confirmCallBackListener);
                args.setCancel(true);
            }
            // This runs on both passes; on the first pass the operation has already been cancelled
            // just above.
            operate.getOption().setVariableValue("afterconfirm", "true");
        }
    }

    /**
     * 取消订阅弹窗回调事件
     *
     * @param e 回调参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only the box opened with callBackId is handled here; choosing No leaves the subscription
        // unchanged.
        if (e.getCallBackId().equals("callBackId")) {
            int result = e.getResult().getValue();
            //点击‘是’，调用取消订阅操作
            if (result == MessageBoxResult.Yes.getValue()) {
                OperateOption operateOption = OperateOption.create();
                // A fresh option holding afterconfirm makes statusConvert skip the prompt when
                // statusconvert runs again, so a publisher with issubscribe 3 now goes straight to
                // the operation.
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("statusconvert", operateOption);
            }

        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so that each page load also fetches publisher data for the
        // rows on that page.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns at once and leaves processDataMap holding the previous
                // page's entries.
                if (rows.isEmpty()) {
                    return rows;
                }
                List<Long> idList = new ArrayList<>();
                for (DynamicObject row : rows) {
                    idList.add(row.getLong("id"));
                }
                if (!idList.isEmpty()) {
                    // The whole map is replaced rather than merged with the previous page's
                    // entries.
                    processDataMap = MsgCenterServiceHelper.getPubInfoListBySuberId(idList);
                }
                return rows;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        if (processDataMap == null) {
            return;
        }
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // The row id is the key into processDataMap; a row with no entry in the map keeps its
        // default values.
        Long rowId = (Long) e.getRowData().get("id");


        DynamicObject dy = this.processDataMap.get(rowId);

        //设置显示值
        if(dy!=null) {
            setModelValue(e, fieldKey, dy);
            setPubDate(e, fieldKey, dy);

            setModifyDate(e, fieldKey, dy);
        }
    }

    /**
     * Each list column key maps to a differently named field on the publisher object, e.g. the
     * msgdomain.name column shows publishbd.name and msgcode shows number; columns not named here
     * are left untouched.
     */
    private void setModelValue(PackageDataEvent e, String fieldKey, DynamicObject dy) {
        if (HRStringUtils.equals(fieldKey, "puber.name")) {
            e.setFormatValue(dy.get("puber.name"));
        }
        if (HRStringUtils.equals(fieldKey, "msgdomain.name")) {
            e.setFormatValue(dy.get("publishbd.name"));
        }
        if (HRStringUtils.equals(fieldKey, "msgactiontype.name")) {
            e.setFormatValue(dy.get("actiontype.name"));
        }
        if (HRStringUtils.equals(fieldKey, "msgcode")) {
            e.setFormatValue(dy.get("number"));
        }
        if (HRStringUtils.equals(fieldKey, "msgtag")) {
            e.setFormatValue(dy.getString("msgtag"));
        }
        if (HRStringUtils.equals(fieldKey, "usestatus")) {
            e.setFormatValue(dy.getString("usestatus"));
        }

    }

    /**
     * Reformats modifytime as yyyy/MM/dd only for the msgmodifydate column; a null value or a
     * string that parseDate rejects leaves the cell's display value as it was.
     */
    private void setModifyDate(PackageDataEvent e, String fieldKey, DynamicObject dy) {
        if (HRStringUtils.equals(fieldKey, "msgmodifydate")) {
            if(dy.getString("modifytime")!=null) {
                try {
                    e.setFormatValue(
                            HRDateTimeUtils.format(HRDateTimeUtils.parseDate(dy.getString("modifytime")),
                                    "yyyy/MM/dd"));
                } catch (ParseException ex) {
                    // 无法解析的日期保持原显示值
                }
            }
        }
    }

    /**
     * Same pattern as setModifyDate, for the pubdate column and reading publishdate.
     */
    private void setPubDate(PackageDataEvent e, String fieldKey, DynamicObject dy) {
        if (HRStringUtils.equals(fieldKey, "pubdate")) {
            if(dy.getString("publishdate")!=null) {
                try {
                    e.setFormatValue(
                            HRDateTimeUtils.format(HRDateTimeUtils.parseDate(dy.getString("publishdate")),
                                    "yyyy/MM/dd"));
                } catch (ParseException ex) {
                    // 无法解析的日期保持原显示值
                }
            }
        }
    }


    /**
     * Opens the generic bos_list form bound to hbss_submgslog, so the log appears as a standard
     * list in a new main tab.
     */
    private void openSubLog() {

        ListShowParameter formShowParameter = new ListShowParameter();
        //在新页签中打开
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("bos_list");
        formShowParameter.setBillFormId("hbss_submgslog");

        //打开列表
        this.getView().showForm(formShowParameter);


    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // Only clicks on the msgcode column are handled, and the default hyperlink action is
        // cancelled so the subscriber form opens instead.
        if (StringUtils.equals("msgcode", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            int rowIndex = args.getHyperLinkClickEvent().getRowIndex();

            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection col = billList.getSelectedRows();
            // The clicked row is found among the selected rows by comparing its row index with
            // each row key; with no selection or no match, nothing opens.
            if (col == null || col.size() == 0) {
                return;
            }
            Iterator iterator = col.iterator();

            ListSelectedRow listRow;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                listRow = (ListSelectedRow) iterator.next();
            } while (rowIndex != listRow.getRowKey());

            showSubInfoForm(listRow.getPrimaryKeyValue());

        }


    }

    private void showSubInfoForm(Object pkId) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        //在新页签中打开
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Both form and bill status are VIEW, so the subscriber record with the given primary key
        // opens read-only.
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        formShowParameter.setFormId("hbss_msgsubscriber");
        formShowParameter.setPkId(pkId);

        //打开当前单据表单
        this.getView().showForm(formShowParameter);
    }
}
