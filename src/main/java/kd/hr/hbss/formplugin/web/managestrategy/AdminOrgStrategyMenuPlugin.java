/*
 * Builds the list of menu nodes that the parent menu plugin displays. There are four nodes in a
 * fixed order, and each pairs one page key with another and uses ListShowParameter.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.ListShowParameter;

/**
 * @Description 管理员视角-组织管理策略维护平铺式菜单导航
 */
public class AdminOrgStrategyMenuPlugin extends ThirdMenuLinkPlguin {

    /**
     * First argument of the two nodes built from the query list pages.
     */
    private static final String PAGE_HBSS_STRATEGYORGTREELIST = "hbss_strategyorgtreelist";
    private static final String PAGE_HBSS_ORGSTRATEGYQUERYLIST = "hbss_orgstrategy";
    private static final String PAGE_HBSS_EMPSTRATEGYQUERYLIST = "hbss_empstrategy";
    private static final String PAGE_HBSS_ORGSTRAHIS_QUERYLIST = "hbss_orgstrahis_querylist";
    private static final String PAGE_HBSS_EMPSTRAHIS_QUERYLIST = "hbss_empstrahis_querylist";

    /**
     * First argument of the two nodes built from the history query list pages.
     */
    private static final String PAGE_BOS_LIST = "bos_list";

    @Override
    protected List<HRMenuNode> getMenuList() {

        // A new list is built on every call, so callers never share one instance.
        List<HRMenuNode> menuList = new ArrayList<>();

        // The order of the adds sets the order of the entries: organisation query, employee query,
        // organisation history, employee history.
        HRMenuNode node = new HRMenuNode(PAGE_HBSS_STRATEGYORGTREELIST, PAGE_HBSS_ORGSTRATEGYQUERYLIST, ListShowParameter.class);
        menuList.add(node);

        node = new HRMenuNode(PAGE_HBSS_STRATEGYORGTREELIST, PAGE_HBSS_EMPSTRATEGYQUERYLIST, ListShowParameter.class);
        menuList.add(node);

        node = new HRMenuNode(PAGE_BOS_LIST, PAGE_HBSS_ORGSTRAHIS_QUERYLIST, ListShowParameter.class);
        menuList.add(node);

        node = new HRMenuNode(PAGE_BOS_LIST, PAGE_HBSS_EMPSTRAHIS_QUERYLIST, ListShowParameter.class);
        menuList.add(node);

        return menuList;
    }
}
