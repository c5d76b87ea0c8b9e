/*
 * Fills the jobgradedetail column of the hjms_jobgradescm list with a short, comma-joined preview
 * of each row's grade entry names. The custom data provider runs first: after reading a page, it
 * collects the row ids, loads their entryentity names in one query and stores the joined text in
 * concatenatedDetailMap. packageData then runs per cell and reads that map by row id, so it
 * depends on getData having filled the map for the same page. Rows missing from the map keep their
 * default cell value.
 */
package kd.hr.hbss.formplugin.web.md;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 职务职级体系列表插件
 */
public class JobGradeScmList extends HRDataBaseList {

    /**
     * Maps row id to preview text for the page read most recently. It is null until a non-empty
     * page is read, and null again when the lookup finds no records.
     */
    private Map<Long,String> concatenatedDetailMap = null;

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows =super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                // Collects the page's ids so the entry names come from a single query instead of
                // one query per row.
                List<Long> rowIds = new ArrayList<>();
                for (DynamicObject row : rows){
                    rowIds.add(row.getLong("id"));
                }
                if (!rowIds.isEmpty()) {
                    concatenatedDetailMap = getConcatenatedDetail(rowIds);
                }
                return rows;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only the jobgradedetail column is rewritten; every other column keeps what
        // super.packageData produced.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        switch (columnDesc.getFieldKey()) {
            case "jobgradedetail":
                Long rowId = e.getRowData().getLong("id");
                // Skips the cell when no map has been built or the row has no id.
                if (null != concatenatedDetailMap && null != rowId) {
                    setFormatValueByRowId(e, rowId);
                }
                break;
            default:
                break;
        }
    }

    private void setFormatValueByRowId (PackageDataEvent e, Long rowId) {
        // A row without entries has no key in the map, so its cell is left as it was.
        if (null != concatenatedDetailMap.get(rowId)) {
            e.setFormatValue(concatenatedDetailMap.get(rowId));
        }
    }

    private Map<Long,String> getConcatenatedDetail(List<Long> rowIds){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hjms_jobgradescm");
        QFilter jobGradeFilter = new QFilter("id", "in", rowIds);
        DynamicObject[] jobGradeObjArrays = hrBaseServiceHelper.query("id, "
                + "entryentity.jobgrade_name", new QFilter[]{jobGradeFilter});
        // Returns null rather than an empty map when nothing matches, and packageData treats that
        // as nothing to format.
        if (null != jobGradeObjArrays && !HRArrayUtils.isEmpty(jobGradeObjArrays)) {
            Map<Long, String> concatenatedDetailMap = new HashMap<>();
            for (DynamicObject jobGradeObj : jobGradeObjArrays) {
                Long id = jobGradeObj.getLong("id");
                DynamicObjectCollection jobGradeDetailCol = jobGradeObj.getDynamicObjectCollection("entryentity");
                // Records with no grade entries are left out of the map.
                if (null != jobGradeDetailCol && !jobGradeDetailCol.isEmpty()) {
                    StringBuilder concatenatedName = new StringBuilder();
                    apendName(jobGradeDetailCol, concatenatedName);
                    concatenatedDetailMap.put(id, concatenatedName.toString());
                }
            }
            return concatenatedDetailMap;
        }
        return null;
    }

    private void apendName(DynamicObjectCollection jobGradeDetailCol, StringBuilder concatenatedName) {
        int size = jobGradeDetailCol.size();
        // Writes at most four names and then marks that more were cut off. For example, entries A
        // to F give "A, B, C, D...", while exactly four give "A, B, C, D" with no marker. The
        // ellipsis follows the fourth name directly, without a comma.
        for (int i = 0; i < size; i++ ){
            if (i == 0) {
                concatenatedName.append(jobGradeDetailCol.get(i).get("jobgrade_name"));
            }else {
                if (i >= 4) {
                    concatenatedName.append("...");
                    return;
                }
                concatenatedName.append(", ");
                concatenatedName.append(jobGradeDetailCol.get(i).get("jobgrade_name"));
            }
        }
    }
}
