/*
 * Replaces the stored sync strategy code in each fetched list row with display text before the
 * page shows it. Code "0" becomes a localized "consistent with" phrase that names the parent, and
 * any other code becomes the localized "custom" label. The rows are edited in place and the same
 * collection is returned.
 */
package kd.hr.hbss.formplugin.web.provider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 用户组织权限列表页面同步策略自定义处理
 */
public class HRBUCAListDataProvider extends ListDataProvider {

    private static final String KEY_DYBUTTON="dybutton";

    private static final String KEY_SYNCSTRATEGY = "syncstrategy";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if(rows.isEmpty()){
            return rows;
        }
        for(DynamicObject row: rows){
            // The row whose primary key is "11" keeps its raw stored code.
            if(HRStringUtils.equals("11",row.getPkValue().toString())){
                continue;
            }
            if(HRStringUtils.equals("0",row.getString(KEY_SYNCSTRATEGY))){
                // The template's %s is filled with the parent's name, so a parent named "Group"
                // yields the localized equivalent of "consistent with Group".
                row.set(KEY_SYNCSTRATEGY,String.format(ResManager.loadKDString("与%s保持一致",
                                "HRBUCASyncStrategyListDataProvider_0", "hrmp-hbss-formplugin"), row.getString("parent.name")));
            }else {
                row.set(KEY_SYNCSTRATEGY, String.format(ResManager.loadKDString("自定义",
                        "HRBUCASyncStrategyListDataProvider_1", "hrmp-hbss-formplugin")));
            }
         }
        return rows;
    }
}
