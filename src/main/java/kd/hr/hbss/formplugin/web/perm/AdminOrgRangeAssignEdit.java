/*
 * Adds an edit mode, driven by the toolbar_org toolbar, to the organization range page of a role.
 * Modify must first obtain the role's mutex lock through RoleServiceHelper; only then are the save
 * and cancel buttons shown, adminorglist enabled and the page cache entry R1031 marked as edit.
 * Save persists the range through the inherited save and then leaves edit mode, while cancel
 * leaves edit mode without saving and refreshes the view. The role id always comes from the roleId
 * custom parameter of the form show parameter.
 */
package kd.hr.hbss.formplugin.web.perm;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * 组织范围授权
 */
public class AdminOrgRangeAssignEdit extends AdminOrgRangeAssignPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar orgToolBar = this.getControl("toolbar_org");
        // Attaching the listener here lets both the before-click lock check and the click handling
        // apply to this toolbar's items.
        orgToolBar.addItemClickListener(viewOrgItemListener());
    }

    private String getRoleId() {
        return (String) this.getView().getFormShowParameter().getCustomParam("roleId");
    }

    private void checkLockBeforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "baritem_org_modify":
                // Only baritem_org_modify needs the lock; when handleMutextLock returns false the
                // click is cancelled, so edit mode is never entered.
                boolean isCheck = RoleServiceHelper.handleMutextLock(getRoleId(), "perm_role"
                        , this.getView());
                if (!isCheck) {
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }

    }

    private ItemClickListener viewOrgItemListener() {
        ItemClickListener listener = new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                // The lock check sits in beforeItemClick because cancelling at this point stops
                // itemClick from running for that click.
                ItemClickListener.super.beforeItemClick(evt);
                AdminOrgRangeAssignEdit.this.checkLockBeforeItemClick(evt);
            }

            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                switch (itemKey) {
                    case "baritem_org_modify":
                        showModifyBar();
                        break;
                    case "baritem_org_cancle":
                        // Cancel leaves edit mode first, then refresh reloads the data, discarding
                        // unsaved changes, and refocuses the tree on a fixed node.
                        disableEdit();
                        refresh();
                        break;
                    case "baritem_org_save":
                        saveOrg();
                        break;
                    default:
                        break;
                }
            }
        };
        return listener;
    }

    private void refresh() {

        this.getView().invokeOperation("refresh");

        // 定位切换前节点
        TreeView tree = this.getControl("treeview");
        tree.focusNode(new TreeNode("R1010", "R1031", null));
    }

    private void saveOrg() {
        String roleId = (String) this.getView()
                .getFormShowParameter()
                .getCustomParam("roleId");
        // Once the inherited save returns, the success message is shown and edit mode ends.
        save(roleId);

        this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功", "AdminOrgRangeAssignEdit_0", "hrmp-hbss-formplugin"
                        , new Object[0]));
        this.disableEdit();
    }

    private void hideModifyBar() {
        this.getView().setVisible(Boolean.FALSE, "baritem_org_save"
                , "baritem_org_cancle", "bar_adminorg");
        this.getView().setVisible(Boolean.TRUE, "baritem_org_modify");
        this.getView().setEnable(Boolean.FALSE, "adminorglist");
    }

    /**
     * Besides hiding the edit buttons, this clears the edit flags from the page cache: the
     * helper's edit status and the R1031 key that showModifyBar put there.
     */
    private void disableEdit() {
        hideModifyBar();
        IPageCache cache = this.getPageCache();
        RoleServiceHelper.removeEditStatus(cache);
        cache.remove("R1031");
    }

    private void showModifyBar() {
        this.getView().setVisible(Boolean.TRUE, "baritem_org_save"
                , "baritem_org_cancle", "bar_adminorg");
        this.getView().setVisible(Boolean.FALSE, "baritem_org_modify");
        // Switches the view to EDIT status and records edit under R1031 in the page cache, which
        // disableEdit removes again.
        this.getView().setStatus(OperationStatus.EDIT);
        this.getView().setEnable(Boolean.TRUE, "adminorglist");
        this.getPageCache().put("R1031", "edit");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new page starts outside edit mode, with the grid loaded for the role passed in.
        this.hideModifyBar();

        String roleId = (String) this.getView()
                .getFormShowParameter()
                .getCustomParam("roleId");
        this.showEntityGrid(roleId);
    }
}
