/*
 * Edit form logic for a tax unit whose taxentry grid lists administrative divisions as tax places.
 * The taxnew toolbar item opens a bd_admindivision list. When that list closes, closedCallBack
 * hands the selection to afterCloseReg, which uses validateTaxEntry to drop divisions already in
 * the grid, loads the rest and appends one row per division. propertyChanged clears the main flag
 * on rows of other divisions, and beforeDoOperation blocks save or submit until some row is
 * flagged as main.
 */
package kd.hr.hbss.formplugin.web.taxunit;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class TaxUnitEdit extends HRDataBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick would not receive clicks from the taxtoolbar items.
        this.addItemClickListeners("taxtoolbar");
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate)args.getSource();
        final String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // The empty save case falls through to submit, so both operations run validateField.
            case "save": {}
            case "submit": {
                this.validateField(args);
                break;
            }
        }


    }
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String fieldKey = e.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, "maintaxplace")) {
            final ChangeData changeData = e.getChangeSet()[0];
            // Runs only when the new value is true, i.e. a row newly set as main. Every other
            // row with a different admin division number is then cleared, so one main tax place
            // remains. Rows sharing the number keep their flag.
            if (Boolean.TRUE.equals(changeData.getNewValue())) {
                final String number = changeData.getDataEntity().getString("admindivision.number");
                final DynamicObjectCollection oldEntryEntity = this.getView().getModel().getEntryEntity("taxentry");
                for (final DynamicObject dynamicObject : oldEntryEntity) {
                    if (!HRStringUtils.equals(dynamicObject.getString("admindivision.number"), number)) {
                        dynamicObject.set("maintaxplace", null);
                    }
                }
            }
        }
        // Refreshes the grid after every property change, not only maintaxplace, so that cleared
        // flags show at once.
        this.getView().updateView("taxentry");
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "taxnew":
                showPage("bd_admindivision");
                break;
        }

    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Matches the action id that showPage sets on its callback; that id is always
        // bd_admindivision, whatever form was shown.
        if("bd_admindivision".equals(actionId)){
            this.afterCloseReg(closedCallBackEvent);
        }

    }
    private void afterCloseReg(ClosedCallBackEvent closedCallBackEvent) {

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        ListSelectedRowCollection returnDataCollection = null;
        if (closedCallBackEvent != null) {
            returnDataCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        }
        // When no selected rows are returned, nothing is added.
        if (returnDataCollection == null) {
            return;
        }
        final DynamicObjectCollection oldEntryEntity = model.getEntryEntity("taxentry");
        Object[] queryTaxPlaceByIds = null;
        // Receives only ids that are not yet in the grid. An empty result ends here, and the
        // duplicate error has already been shown when the grid had rows.
        queryTaxPlaceByIds = this.validateTaxEntry(oldEntryEntity, returnDataCollection, queryTaxPlaceByIds);
        if (queryTaxPlaceByIds == null || queryTaxPlaceByIds.length == 0) {
            return;
        }
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bd_admindivision");
        // Loads the divisions by primary key; if none come back, the grid is left unchanged.
        final DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(queryTaxPlaceByIds);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // beginInit and endInit bracket the batch creation so the new rows are added in init mode
        // before updateView repaints the grid.
        model.beginInit();
        final TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("admindivision", new Object[0]);
        for (final DynamicObject adminDivision : dynamicObjects) {
            // Each new row is given only its admindivision field, set from the loaded division's
            // id.
            vs.addRow(new Object[] { adminDivision.getString("id") });
        }
        model.batchCreateNewEntryRow("taxentry", vs);
        model.endInit();
        this.getView().updateView("taxentry");

    }
    private void showPage(String formId) {

        ListShowParameter showListForm = ShowFormHelper.createShowListForm(formId, true);
        // The callback action id is fixed rather than taken from formId, and closedCallBack relies
        // on it.
        showListForm.setCloseCallBack(new CloseCallBack(this,"bd_admindivision"));
        this.getView().showForm(showListForm);
    }

    private void validateField(BeforeDoOperationEventArgs args){

        final DynamicObjectCollection taxEntryEntity = this.getView().getModel().getEntryEntity("taxentry");
        String mainTaxPlace=null;
        // The first row flagged as main returns at once and lets the operation proceed. The check
        // after the loop is reached only when no row is flagged, including an empty grid, and then
        // save or submit is cancelled with an error.
        for (final DynamicObject dynamicObject : taxEntryEntity) {
            if (dynamicObject.getBoolean("maintaxplace")) {
                mainTaxPlace  = dynamicObject.getString("maintaxplace");
                return;
            }
        }
        if(HRStringUtils.isEmpty(mainTaxPlace)){
            this.getView().showErrorNotification(ResManager.loadKDString("请指定一个主要纳税地。","TaxUnitEdit_1", "hr_hbss_formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * The queryTaxPlaceByIds argument is overwritten in both branches, so the value passed in is
     * never read.
     */
    private Object[] validateTaxEntry(DynamicObjectCollection oldEntryEntity,
                                      ListSelectedRowCollection returnDataCollection,
                                      Object[] queryTaxPlaceByIds) {
        if (oldEntryEntity.size() == 0) {
            // With an empty grid, every selected primary key is kept.
            queryTaxPlaceByIds = returnDataCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        } else {
            final Set<Long> oldEntryIdSet = oldEntryEntity.stream().map(oldDy -> oldDy.getLong("admindivision.id")).collect(Collectors.toSet());
            // If the rows hold divisions 1 and 2 and the pick is 2 and 3, the set {1, 2} filters
            // the pick to [3]. Picking 1 and 2 gives an empty array and the duplicate error, while
            // a partly repeated pick drops the repeats without a message.
            queryTaxPlaceByIds = returnDataCollection.stream().filter(listSelectedRow -> !oldEntryIdSet.contains(listSelectedRow.getPrimaryKeyValue())).map(ListSelectedRow::getPrimaryKeyValue).toArray();
            if (queryTaxPlaceByIds == null || queryTaxPlaceByIds.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("纳税地不允许重复。","TaxUnitEdit_0", "hr_hbss_formplugin"));
            }
        }
        return queryTaxPlaceByIds;
    }

}
