/*
 * Binds the edit and view form of an HR business unit extension record that is linked to a
 * platform organization. beforeBindData fills the edit and view fields from the organization's
 * structure row, taking the organization from the "bosorg" page parameter when the model has none.
 * afterBindData switches between the edit panel and the view panel by page status. After a
 * successful save, the parent list and its tree are refreshed.
 */
package kd.hr.hbss.formplugin.web.hrbu;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hbss.common.constants.HRBUConstants;

/**
 * HR人力业务单元扩展信息编辑页面扩展插件
 *
 * @see HRDataBaseEdit
 */
public class HRBUExtEdit extends HRDataBaseEdit {
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IDataModel dataModel = this.getModel();
		// 取页面操作状态
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// 获取关联的bos组织id
		Object bosOrgId = this.getView().getFormShowParameter().getCustomParam("bosorg");
		boolean isShowBosDesc = false;
		// 关联组织为空时，按页面参数加载组织信息
		DynamicObject bosOrgDy = (DynamicObject) dataModel.getValue("bosorg");
		// Only when the model has no organization is it taken from the page parameter, and only in
		// that case may the organization's description be copied in later.
		if (null == bosOrgDy) {
			// 获取组织结构信息
			bosOrgDy = HRBUExtServiceHelper.getBosOrgStructureParentId(bosOrgId);
			dataModel.setValue("bosorg", bosOrgId);
			isShowBosDesc = true;
		}
		// A new record only takes its parent from the "parent" parameter; any other status copies
		// name, number, short name and parent from the organization.
		if (OperationStatus.ADDNEW.compareTo(status) == 0) {
			// 新的业务单元设置上级业务单元
			Object parentId = this.getView().getFormShowParameter().getCustomParam("parent");
			if (!ObjectUtils.isEmpty(parentId)) {
				dataModel.setValue("editparent", parentId);
			}
		} else {
			// A value of type bos_org is swapped for its structure row, so the "org." and
			// "parent.id" paths below read from a structure row.
			String pageName = bosOrgDy.getDataEntityType().getName();
			// 区分bos组织结构页面和组织结构页面字段获取
			if (HRStringUtils.equals("bos_org", pageName)) {
				bosOrgDy = HRBUExtServiceHelper.getBosOrgStructureParentId(bosOrgDy.getLong("id"));
			}
			// 查看页面也需回显信息到编辑区域，在编辑页面切换
			dataModel.setValue("editname", bosOrgDy.getString("org.name"));
			dataModel.setValue("editnumber", bosOrgDy.getString("org.number"));
			dataModel.setValue("editsipmlename", bosOrgDy.getString("org.simplename"));
			dataModel.setValue("editparent", bosOrgDy.getLong("parent.id"));
			// 查看信息回显
			dataModel.setValue("viewparent", bosOrgDy.getLong("parent.id"));
			setDescriptionByBosOrg(dataModel, bosOrgDy, isShowBosDesc);
		}
		// Clears the changed flag, so the values written during binding do not count as user
		// edits.
		dataModel.setDataChanged(false);
	}

	/**
	 * The description source depends on the row's entity type: bos_org reads "fcomment",
	 * bos_org_structure reads "org.fcomment", and any other type yields an empty string. The
	 * description is written only when the flag is set and the text is not empty.
	 */
	private void setDescriptionByBosOrg(IDataModel dataModel, DynamicObject bosOrgDy, boolean isShowBosDesc) {
		String pageName = bosOrgDy.getDataEntityType().getName();
		// 设置描述信息
		String comment = "";
		if (HRStringUtils.equals("bos_org", pageName)) {
			comment = bosOrgDy.getString("fcomment");
		} else if (HRStringUtils.equals("bos_org_structure", pageName)) {
			comment = bosOrgDy.getString("org.fcomment");
		}
		// 只在关联组织原为空且组织描述不为空时回填描述
		if (isShowBosDesc && !HRStringUtils.isEmpty(comment)) {
			dataModel.setValue("description", comment);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView formView = this.getView();
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// ADDNEW and EDIT get the edit layout; every other status gets the read-only view layout.
		if (OperationStatus.ADDNEW.compareTo(status) == 0 || OperationStatus.EDIT.compareTo(status) == 0) {
			// 校验根节点
			DynamicObject orgDy = (DynamicObject) this.getModel().getValue("bosorg");
			// Only the root organization, whose id equals HRBUConstants.TREE_ROOT_ID, has its
			// parent, name, number and short name locked.
			if (null != orgDy && Long.compare(HRBUConstants.TREE_ROOT_ID, orgDy.getLong("id")) == 0) {
				// 根节点不允许修改上级组织、名称、编码和简称
				formView.setEnable(Boolean.FALSE, "editparent");
				formView.setEnable(Boolean.FALSE, "editname");
				formView.setEnable(Boolean.FALSE, "editnumber");
				formView.setEnable(Boolean.FALSE, "editsipmlename");
			}
			// 编辑显示
			formView.setVisible(Boolean.TRUE, "editpanelap", "savebtn", "saveandnew", "btncanel");
			// 查看隐藏
			formView.setVisible(Boolean.FALSE, "viewpanelap", "btnclose");
			// 描述可编辑
			formView.setEnable(Boolean.TRUE, "description");
		} else {
			// 查看显示
			formView.setVisible(Boolean.TRUE, "viewpanelap", "btnclose");
			// 编辑隐藏
			formView.setVisible(Boolean.FALSE, "editpanelap", "savebtn", "saveandnew", "btncanel");
			// 设置描述不可编辑
			formView.setEnable(Boolean.FALSE, "description");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate formOperate = (FormOperate) e.getSource();
		// Only "save" is handled, and only a successful, non-null result refreshes the parent
		// view.
		if (HRStringUtils.equals("save", formOperate.getOperateKey())) {
			// 保存成功后刷新父列表
			if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
				// 更新列表页面
				IListView parentView = (IListView) this.getView().getParentView();
				updatePage(parentView);
				this.getView().sendFormAction(parentView);
			}
		}
	}

	/**
	 * Reloads the list data, then rebuilds the tree and refreshes the tree list, so new or renamed
	 * nodes appear in both. The parent view must be a tree list.
	 */
	private void updatePage(IListView parentView) {
		parentView.updateView();
		parentView.getTreeListView();
		parentView.getTreeListView().refreshTreeView();
		parentView.getTreeListView().refresh();
	}
}
