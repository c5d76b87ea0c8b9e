/*
 * Builds a clickable third-level menu on an edit page. Before data binding, initMenu pairs each
 * container in menupanel with a node from getMenuList and maps every Image and Label inside it to
 * that node. It then caches the map as JSON under menuItems in the page cache and registers click
 * listeners. On later requests registerListener rebuilds the listeners from that cache. A click
 * looks the control key up in the cache and opens the target form in a new main tab.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbss.common.constants.ThirdMenuLinkConstants;

/**
 * 编辑页三级菜单自定义拓展
 */
public class ThirdMenuLinkPlguin extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        PageCache pageCache = new PageCache(this.getView().getPageId());
        // After the JSON round trip each HRMenuNode comes back as a plain string map; every cached
        // key gets a click listener. On the first open the cache is still empty: initMenu then
        // registers the keys it caches.
        Map<String, Map<String, String>> menuMap =
                SerializationUtils.fromJsonString(pageCache.get("menuItems"), Map.class);
        if (menuMap != null) {
            menuMap.keySet().forEach(this::addClickListeners);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initMenu();
    }

    @Override
    public void click(EventObject evt) {
        // The key is looked up in the cached menuItems map that initMenu built.
        Control control = (Control)evt.getSource();
        openPage(control.getKey());
    }

    /**
     * 为map缓存菜单
     */
    protected void initMenu() {
        // getMenuList must return at least as many nodes as menupanel has container children,
        // because index advances once per container. Non-container children are skipped without
        // using a node: children [Container, Label, Container] take nodes 0 and 1.
        List<HRMenuNode> list = getMenuList();
        Container flexPanel = this.getView().getControl("menupanel");
        PageCache pageCache = new PageCache(this.getView().getPageId());
        Map<String, HRMenuNode> menuMap = new HashMap<>();
        int index = 0;
        for (Control control : flexPanel.getItems()) {
            if (control instanceof Container) {
                setMenuMap(menuMap, (Container)control, list.get(index++));
            }
        }
        pageCache.put("menuItems", SerializationUtils.toJsonString(menuMap));
        menuMap.keySet().forEach(this::addClickListeners);
    }

    private void setMenuMap(Map<String, HRMenuNode> menuMap, Container container, HRMenuNode hrMenuNode) {
        List<Control> controls = container.getItems();
        for (Control item : controls) {
            // Only images and labels become clickable menu keys; other control types in the
            // container are not mapped.
            if (item instanceof Image || item instanceof Label) {
                menuMap.put(item.getKey(), hrMenuNode);
            }
        }
    }

    /**
     * 获取菜单列表
     *
     * @return List<HRMenuNode>
     */
    protected List<HRMenuNode> getMenuList() {
        // Subclasses override this to supply one node per menupanel container.
        return null;
    }

    private void openPage(String key) {
        PageCache pageCache = new PageCache(this.getView().getPageId());
        String cacheJson = pageCache.get("menuItems");
        // Values come back from JSON as string maps, so the node is read by field name.
        Map<String, Map<String, String>> cacheMap = SerializationUtils.fromJsonString(cacheJson, Map.class);
        Map<String, String> menuNode = cacheMap.get(key);
        this.getView().showForm(buildFormShowParameter(menuNode));
    }

    /**
     * 构建打开页面参数
     *
     * @param menuNode 菜单节点
     * @return {@link FormShowParameter}
     */
    private FormShowParameter buildFormShowParameter(Map<String, String> menuNode) {
        // A match with the ListShowParameter constant opens formId as a list showing billFormId;
        // any other value opens formId as a plain form. The page ID joins this view's page ID and
        // the target ID with an underscore, for example p1_hbss_orgstrategyquerylist, so repeated
        // clicks on one item produce the same ID.
        String parameter = menuNode.get("formShowParameter");
        FormShowParameter showParameter = null;
        String formId = menuNode.get("formId");
        String billFormId = menuNode.get("billFormId");
        if (ThirdMenuLinkConstants.LISTSHOWPARAMETER.equals(parameter)) {
            // listshowparameter
            showParameter = new ListShowParameter();
            showParameter.setFormId(formId);
            ((ListShowParameter)showParameter).setBillFormId(billFormId);
            //pageId指定页签ID
            String pageId = this.getView().getPageId() + "_" + billFormId;
            showParameter.setPageId(pageId);
        } else {
            showParameter = new FormShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPageId(this.getView().getPageId() + "_" + formId);
        }
        // Both kinds open as a new main tab page.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

}
