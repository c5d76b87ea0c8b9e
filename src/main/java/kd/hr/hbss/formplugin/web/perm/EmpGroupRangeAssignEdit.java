/*
 * Adds a read-only/edit mode to the employee-group assignment form. After new data the form starts
 * read-only and loads the role's saved groups. The modify button switches to edit mode only after
 * the role's mutex lock is obtained. Save persists the grid through the inherited save and returns
 * to read-only. Cancel returns to read-only and reloads the form, so unsaved rows are dropped.
 * Each step reads the role id again from the "roleId" custom parameter.
 */
package kd.hr.hbss.formplugin.web.perm;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

public class EmpGroupRangeAssignEdit extends EmpGroupRangeAssignPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Toolbar empToolBar = (Toolbar) this.getControl("toolbar_emp");
		// Attaches the listener only when the lookup returned a toolbar, so a form without
		// "toolbar_emp" still opens.
		if(Objects.nonNull(empToolBar))
		{
			empToolBar.addItemClickListener(viewEmpItemListener());
		}

	}
	
	private String getRoleId() {
		// The cast assumes the caller passed the role id as a String; any other type fails here.
		return (String) this.getView().getFormShowParameter().getCustomParam("roleId");
	}
	private void checkLockBeforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "baritem_emp_modify":
				// Entering edit mode needs the role's mutex lock under "perm_role". When the lock
				// is refused the click is cancelled, so itemClick never shows the edit controls.
				if(!RoleServiceHelper.handleMutextLock(getRoleId(), "perm_role", getView()))
				{
					evt.setCancel(true);
				}
				break;
			// Save and cancel are not lock-checked; only modify is guarded.
			default:
				break;
		}
	}

	private ItemClickListener viewEmpItemListener() {

		ItemClickListener listener = new ItemClickListener() {
			@Override
			public void beforeItemClick(BeforeItemClickEvent evt) {
				ItemClickListener.super.beforeItemClick(evt);
				// The default handling runs first, then the lock check may still cancel the click.
				checkLockBeforeItemClick(evt);

			}
			public void itemClick(ItemClickEvent evt) {

				String itemKey = evt.getItemKey();
				switch (itemKey) {
				case "baritem_emp_modify":
					showModifyBar();
					break;
				case "baritem_emp_cancle":
					// Order matters: the edit controls are hidden and the edit flag cleared before
					// the reload discards unsaved rows.
					disableEdit();
					refresh();
					break;
				case "baritem_emp_save":
					saveEmp();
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
		TreeView tree = (TreeView) this.getControl("treeview");
		// After the reload, focuses a fixed node of the tree control given by literal ids.
		tree.focusNode(new TreeNode("R1010", "R1032", null));
	}

	private void saveEmp() {
		String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
		save(roleId);
		// The notification and the return to read-only happen only if save returns normally; an
		// exception skips both.
		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EmpGroupRangeAssignEdit_0", "hrmp-hbss-formplugin", new Object[0]));

		disableEdit();
	}

	private void hideModifyBar() {
		// Mode exists only as button visibility; hideModifyBar and showModifyBar set the same keys
		// to opposite states.
		this.getView().setVisible(false, new String[] { "baritem_emp_save", "baritem_emp_cancle", "bar_empgroup" });
		this.getView().setVisible(true, new String[] { "baritem_emp_modify" });
	}

	private void disableEdit() {
		hideModifyBar();
		// Clears the edit flag that adding or deleting groups sets in the page cache.
		RoleServiceHelper.removeEditStatus(this.getPageCache());
	}

	private void showModifyBar() {
		this.getView().setVisible(true, new String[] { "baritem_emp_save", "baritem_emp_cancle", "bar_empgroup" });
		this.getView().setVisible(false, new String[] { "baritem_emp_modify" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The form starts read-only before the grid is filled.
		hideModifyBar();
		String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
		showEntryGrid(roleId);
	}

}
