/*
 * Lists the work-role relations of one person and fills two display columns with the names of each
 * role's parent and parent admin org. setFilter narrows the rows to the person given by the
 * currentObjectPKId custom parameter. After each page is loaded, the replaced data provider
 * queries the reporting relations of that page's roles and caches the names in two static maps.
 * packageData then reads those maps for each cell, so a row's names appear only after its page has
 * passed through getData.
 */
package kd.hr.hbss.formplugin.web.workrole;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class PersonRoleRelViewList extends HRDataBaseList {
    /**
     * Both maps are keyed by role id and are static, so entries are shared by every view and page;
     * the entries for the roles of a page are removed and refilled each time that page is loaded.
     */
    private static Map<Long,String> parentMap = Collections.synchronizedMap(new HashMap());
    private static Map<Long,String> parentAdminMap = Collections.synchronizedMap(new HashMap());

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String currentOrgId = (String)this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // The parameter must hold a numeric string, because Long.valueOf throws on null or on
        // non-numeric text.
        QFilter personFilter = new QFilter("person", "=", Long.valueOf(currentOrgId));
        e.getQFilters().add(personFilter);
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so that every page load, paging included, refreshes the
        // cached parent names before the cells are formatted.
        args.setListDataProvider(new ListDataProvider() {
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()){
                    return rows;
                }

                List<Long> rowIds = new ArrayList<Long>();
                for (DynamicObject row : rows){
                    rowIds.add(row.getLong("role.id"));
                }
                if (!rowIds.isEmpty()) {
                    DynamicObject[] results = PersonRoleRelViewList.getReportingRelationByRoleId(rowIds);
                    // Clearing first means a role whose relation was removed or disabled shows no
                    // name, rather than the name cached by an earlier load.
                    for (Long rowId : rowIds) {
                        parentMap.remove(rowId);
                        parentAdminMap.remove(rowId);
                    }
                    // A later result for the same role overwrites an earlier one; a role with no
                    // matching relation has no name stored.
                    for (DynamicObject result: results) {
                        Long roleId = result.getLong("role.id");
                        DynamicObject parent = result.getDynamicObject("parent");
                        DynamicObject parentAdmin = result.getDynamicObject("parentadmin");
                        if (parent != null) {
                            parentMap.put(roleId, parent.getString("name"));
                        }
                        if (parentAdmin != null) {
                            parentAdminMap.put(roleId, parentAdmin.getString("name"));
                        }
                    }

                }
                return rows;
            }
        });
    }

    public void packageData(PackageDataEvent e) {
        if (parentMap == null || parentAdminMap == null){
            return;
        }
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        // Lookups use the row's role id. A role missing from a map yields null, and that null
        // becomes the display value of the two name columns.
        Long rowId = (Long)e.getRowData().get("role.id");
        String parentName = parentMap.get(rowId);
        String parentAdminName = parentAdminMap.get(rowId);

        if ("parentname".equals(columnDesc.getFieldKey())) {
            e.setFormatValue(parentName);
        }

        if ("parentadminname".equals(columnDesc.getFieldKey())) {
            e.setFormatValue(parentAdminName);
        }

        if ("enddate".equals(columnDesc.getFieldKey())) {
            Timestamp endDate = (Timestamp) e.getRowData().get("enddate");
            Date maxDate = HRDateTimeUtils.getSysMaxDate();
            // An end date equal to the system maximum date is shown blank, so open-ended relations
            // display no end date; other dates keep their normal format.
            if (endDate != null && endDate.getTime() == maxDate.getTime()) {
                e.setFormatValue("");
            }
        }
    }

    /**
     * Returns the relations of the given roles whose enable value is not "0" and whose reporting
     * type is "1010". It loads parent, parent admin and role id, which getData uses to fill the
     * maps.
     */
    public static DynamicObject[] getReportingRelationByRoleId(List<Long> roleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        QFilter roleFilter = new QFilter("role","in",roleIds);
        QFilter enableFilter = new QFilter("enable", "!=", "0");
        QFilter reportTypeFilter = new QFilter("reportingtype", "=", "1010");
        String selectFields = "parent, parentadmin, enable, role.id";
        return serviceHelper.query(selectFields, new QFilter[] { roleFilter,
                enableFilter, reportTypeFilter });
    }
}
