/*
 * List plugin that shows cloud and app names for each message row, using publisher data looked up
 * by message id. The custom data provider loads a page of rows and replaces processDataMap with
 * the lookup for that page's ids. packageData then reads that map cell by cell, so it relies on
 * getData having run for the page being rendered.
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbss.bussiness.servicehelper.MsgCenterServiceHelper;

public class MsgCenterList extends HRDataBaseList implements ClickListener {

    /**
     * msg id : pub data.
     */
    private Map<Long, DynamicObject> processDataMap = new HashMap<>();

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                DynamicObjectCollection rows = super.getData(start, limit);

                // An empty page returns early and leaves the previous page's map in place.
                if (rows.isEmpty()) {
                    return rows;
                }

                // get id list
                List<Long> idList = new ArrayList<>();
                for (DynamicObject row : rows) {
                    idList.add(row.getLong("id"));
                }

                // The map is reassigned, not merged, so it holds only the ids of the latest page
                // fetched.
                if (!idList.isEmpty()) {
                    // build processDatas by msg id.
                    processDataMap = MsgCenterServiceHelper.getPubInfoByMsgId(idList);
                }

                return rows;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        // skip if is null
        if (processDataMap == null) {
            return;
        }

        // get key
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();

        Long rowId = (Long) e.getRowData().get("id");

        DynamicObject dy = processDataMap.get(rowId);
        // Only the two name columns are overridden; other columns, and rows with no map entry,
        // keep their default formatted value.
        if (dy != null) {
            if (HRStringUtils.equals(fieldKey, "actioncloud.name")) {
                e.setFormatValue(dy.get("actioncloud.name"));
            } else if (HRStringUtils.equals(fieldKey, "actionapp.name")) {
                e.setFormatValue(dy.get("actionapp.name"));
            }
        }
    }
}
