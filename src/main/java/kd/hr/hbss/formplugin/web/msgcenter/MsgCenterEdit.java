/*
 * Edit-form plugin for a message center record: before binding it fills the cloud and app fields
 * from the record's publisher, and after binding it renumbers the entry rows.
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @description: message center form
 */
public class MsgCenterEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // set seq no
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Rows are numbered from 1 in collection order, so an entry with three rows gets seq 1, 2
        // and 3.
        int i = 1;
        for (DynamicObject obj : entryEntity) {
            obj.set("seq", i);
            i++;
        }
        // Clears the changed flag so the renumbering is not counted as a user edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // Reads the record's publisher id, then loads that publisher; without a pk id the fields
        // stay as they are.
        if (baseShowParameter.getPkId() != null) {
            // get msg data
            HRBaseServiceHelper msghelper = new HRBaseServiceHelper("hbss_msgcenter");
            DynamicObject msgdy = msghelper.queryOne("msgpublisher.id", baseShowParameter.getPkId());

            // get pub info
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
            DynamicObject dy = helper.queryOne(msgdy.getLong("msgpublisher.id"));

            // set value
            model.setValue("actioncloud", dy.get("actioncloud"));
            model.setValue("actionapp", dy.get("actionapp"));
        }
    }
}
