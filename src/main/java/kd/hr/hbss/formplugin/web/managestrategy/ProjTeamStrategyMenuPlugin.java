/*
 * Defines the four third-level menu entries that ThirdMenuLinkPlguin binds to the menupanel
 * containers. The first two are the organization and employee strategy query lists paired with
 * hbss_strategyorgtreelist. The last two are the organization and employee history query lists
 * paired with bos_list.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.ListShowParameter;

public class ProjTeamStrategyMenuPlugin extends ThirdMenuLinkPlguin {

    private static final String PAGE_HBSS_STRATEGYORGTREELIST = "hbss_strategyorgtreelist";
    private static final String PAGE_HBSS_ORGSTRATEGYQUERYLIST = "hbss_orgstrategyquerylist";
    private static final String PAGE_HBSS_EMPSTRATEGYQUERYLIST = "hbss_empstrategyquerylist";
    private static final String PAGE_HBSS_ORGSTRAHIS_QUERYLIST = "hbss_orgstrahis_querylist";
    private static final String PAGE_HBSS_EMPSTRAHIS_QUERYLIST = "hbss_empstrahis_querylist";
    private static final String PAGE_BOS_LIST = "bos_list";

    @Override
    protected List<HRMenuNode> getMenuList() {
        // List order is binding order: initMenu gives the i-th container of menupanel the i-th
        // node, so a new container needs a node here at the same position.
        List<HRMenuNode> menuList = new ArrayList<>();
        HRMenuNode node = new HRMenuNode(PAGE_HBSS_STRATEGYORGTREELIST, PAGE_HBSS_ORGSTRATEGYQUERYLIST,
                ListShowParameter.class);
        menuList.add(node);
        node = new HRMenuNode(PAGE_HBSS_STRATEGYORGTREELIST, PAGE_HBSS_EMPSTRATEGYQUERYLIST,
                ListShowParameter.class);
        menuList.add(node);
        node = new HRMenuNode(PAGE_BOS_LIST, PAGE_HBSS_ORGSTRAHIS_QUERYLIST, ListShowParameter.class);
        menuList.add(node);
        node = new HRMenuNode(PAGE_BOS_LIST, PAGE_HBSS_EMPSTRAHIS_QUERYLIST, ListShowParameter.class);
        menuList.add(node);
        return menuList;
    }
}
