/*
 * Runs the initialization-item list: an operation opens the step list in a new tab, rows are
 * sorted by step and item order, a click on the number opens the item form in view status, and a
 * custom data provider fills the dependname column of each page. The provider takes one page of
 * rows from the base provider, queries the dependency pairs for those ids and a name map for
 * hbss_inititem, then joins each item's dependency names into its row.
 */
package kd.hr.hbss.formplugin.web.init;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbss.formplugin.web.init.util.InitItemUtil;
import kd.hr.hbss.formplugin.web.init.util.InitUtil;

/**
 * 初始化项目列表页面
 * 
 */
public class InitItemList extends HRDataBaseList implements ClickListener {

    /**
     * Operation key intercepted in beforeDoOperation.
     */
    public static final String DONOTHING_INITSTEP = "donothing_initstep";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Opens the hbss_initstep list as a plain bos_list form in a new main tab, then cancels
        // the operation so nothing else runs for it.
        if (HRStringUtils.equals(DONOTHING_INITSTEP, formOperate.getOperateKey())) {
            // 新开标签
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setBillFormId("hbss_initstep");
            // 要设置标识，只是打开一个普通列表而已
            formShowParameter.setFormId("bos_list");
            getView().showForm(formShowParameter);
            args.setCancel(true);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts by step index, then item index, then newest creation time first.
        e.setOrderBy("stepid.index asc,index asc,createtime desc");

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every list load uses ItemListDataProvider, so the dependname column is filled on each
        // page.
        args.setListDataProvider(new ItemListDataProvider());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消默认跳转，自行打开页面
        args.setCancel(true);
        // The default jump is already cancelled, so links on any field other than number do
        // nothing.
        if (HRStringUtils.equals("number", args.getHyperLinkClickEvent().getFieldName())) {
            BillList billListSource = (BillList)args.getHyperLinkClickEvent().getSource();
            // The primary key of the current row is cast to Long and opened in view status.
            Long id = (Long)billListSource.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("hbss_inititem");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(id);
            // 单据状态
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 为当前页数据补充前置依赖项名称
     */
    static class ItemListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 包含分页信息，数据已经过滤排序完毕，只需要对当前页的id信息进行批量查询即可
            DynamicObjectCollection rows = super.getData(start, limit);
            // An empty page is returned before any query runs.
            if (rows.isEmpty()) {
                return rows;
            }
            // 收集id集合
            Set<Long> itemIdSet = InitUtil.collectIdSet(rows);
            // Each element is a pair of item id and dependency item id for the page's items.
            List<Long[]> dependSet = InitItemUtil.queryItemDependList(itemIdSet);
            // 名字一次性查出来
            Map<Long, String> itemIdNameMap = InitUtil.queryIdNameMap("hbss_inititem");
            // 保持依赖项的查询顺序
            Map<Long, Set<String>> dependNameMap = Maps.newHashMapWithExpectedSize(rows.size());
            // Names are grouped per item in a LinkedHashSet, which keeps query order and drops
            // repeated names; a dependency id missing from the name map adds no name.
            for (Long[] dependArr : dependSet) {
                Long itemId = dependArr[0];
                Long dependId = dependArr[1];
                Set<String> nameSet = dependNameMap.get(itemId);
                if (nameSet == null) {
                    nameSet = Sets.newLinkedHashSet();
                    dependNameMap.put(itemId, nameSet);
                }
                String dependItemName = itemIdNameMap.get(dependId);
                if (dependItemName != null) {
                    nameSet.add(dependItemName);
                }
            }
            // Rows of items with no dependency pair are left unchanged; the others get their names
            // joined with commas, e.g. {A, B} becomes "A,B".
            for (DynamicObject row : rows) {
                if (dependNameMap.get(row.getLong("id")) != null) {
                    String nameStr = HRStringUtils.arrayToString(dependNameMap.get(row.getLong("id")).toArray(), ",");
                    row.set("dependname", nameStr);
                }
            }
            return rows;
        }
    }

}
