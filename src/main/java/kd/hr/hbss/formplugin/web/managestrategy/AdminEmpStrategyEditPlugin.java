/*
 * Extends the employee strategy edit form by filling in the "entryhrbu" picker's parameters for
 * the entry row being edited. The row's business type id is resolved in two lookups: first an
 * enabled hbss_bussinessfield record whose id matches, giving its controlfuntype id, then an
 * enabled hbss_hrbuca record whose hrbucafunc equals that id. The found record's number and a
 * fixed "orgFuncId" of "11" become custom parameters of the picker. The overrides also return
 * "1010_S" for org type and team type, and get strategy types from the form's "orgteam" value.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbss.formplugin.web.util.ManageStrategyServiceHelper;

/**
 * @Description 管理员视角-员工管理策略维护
 */
public class AdminEmpStrategyEditPlugin extends EmpStrategyEditPlugin {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        // The parent handler runs before the entryhrbu parameters are set.
        super.beforeF7Select(evt);

        String fieldKey = evt.getProperty().getName();
        if (StringUtils.equals(fieldKey, "entryhrbu")) {

            // evt.getRow() indexes into "entryentity", so it must be a valid row of that entry.
            int row = evt.getRow();
            DynamicObjectCollection listDys = this.getModel().getEntryEntity("entryentity");
            DynamicObject dy = listDys.get(row);
            long bussinesstypeId = dy.getLong("bussinessfield.bussinesstype.id");

            DynamicObject hrBuCaDy = getHrBuCaDyByBussinesstypeId(bussinesstypeId);
            // If either lookup finds nothing, the picker opens with only what the parent set.
            if (hrBuCaDy == null) {
                return;
            }
            evt.getFormShowParameter().setCustomParam("orgFuncId", "11");
            evt.getFormShowParameter().setCustomParam("orgViewSchemeNumber", hrBuCaDy.getString("number"));
        }
    }


    /**
     * Returns null when no enabled hbss_bussinessfield record has this id; otherwise returns the
     * result of the hbss_hrbuca query, which may also be null.
     */
    private static DynamicObject getHrBuCaDyByBussinesstypeId(long bussinesstypeId) {

        HRBaseServiceHelper hbssBussinessfield = new HRBaseServiceHelper("hbss_bussinessfield");
        QFilter appQFliter = new QFilter("id", QCP.equals, bussinesstypeId);
        QFilter typeEnableQFliter = new QFilter("enable", QCP.equals, "1");
        DynamicObject dynamicObject = hbssBussinessfield.queryOne("controlfuntype", new QFilter[]{appQFliter.and(typeEnableQFliter)});
        if (dynamicObject == null) {
            return null;
        }
        long controlFunTypeId = dynamicObject.getLong("controlfuntype.id");

        HRBaseServiceHelper hrBuCaHelper = new HRBaseServiceHelper("hbss_hrbuca");
        QFilter hrbuCaFuncQFliter = new QFilter("hrbucafunc", QCP.equals, controlFunTypeId);
        QFilter hrbuTypeEnableQFliter = new QFilter("enable", QCP.equals, "1");
        // Only the id and number fields are loaded, and only number is read by the caller.
        DynamicObject hrBuCaDy = hrBuCaHelper.queryOriginalOne("id,number", new QFilter[]{hrbuCaFuncQFliter.and(hrbuTypeEnableQFliter)});
        return hrBuCaDy;
    }


    @Override
    protected String getOrgType() {

        return "1010_S";
    }


    @Override
    protected String getTeamTypeNumber() {

        return "1010_S";
    }


    /**
     * The strategy types depend on the organisation currently held in the "orgteam" field, so they
     * follow whatever that field holds when this is called.
     */
    @Override
    protected List<String> getStrategyTypes() {

        DynamicObject adminorg = (DynamicObject) this.getModel().getValue("orgteam");
        return ManageStrategyServiceHelper.getStrategyTypes(adminorg);
    }
}
