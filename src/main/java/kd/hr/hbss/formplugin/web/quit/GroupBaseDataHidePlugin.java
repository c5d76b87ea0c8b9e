/*
 * Hides the button panel of the tree toolbar on a tree list, after the base class has built that
 * toolbar.
 */
package kd.hr.hbss.formplugin.web.quit;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * @description 机构条目离职管理树列表，隐藏树工具栏按钮
 */
public class GroupBaseDataHidePlugin extends AbstractTreeListPlugin {
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 隐藏树工具栏按钮面板
        this.getView().setVisible(Boolean.FALSE, "flexpanel_treebtn");
    }
}
