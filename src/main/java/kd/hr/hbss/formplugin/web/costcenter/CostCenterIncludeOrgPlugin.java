/*
 * Shows the list of organizations included in one cost center inside the rightmainpanel container,
 * both after data binding and whenever the lblincludeorg label is clicked. Each showing first
 * redraws the label in the theme color. It then throws if the current user lacks the permission
 * checked for hbss_costcenterincorg. Only after that does it open the list, filtered by the ccaid
 * custom parameter, and pass on ccaid, ccaEnable and the caption.
 */
package kd.hr.hbss.formplugin.web.costcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class CostCenterIncludeOrgPlugin extends HRDynamicFormBasePlugin{
	
	private static final String LBL_INCLUDEORG = "lblincludeorg";
	private static final String AP_RIGHT = "rightmainpanel";
	private static final String VIEW_COSTCENTER_INCLUDEORG = "hbss_costcenterincorg";
	private static final String COSTCENTERID = "ccaid";

	@Override
	public void registerListener(EventObject e) {
		// The label is the one control this plugin registers a click listener for.
		this.addClickListeners(LBL_INCLUDEORG);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// Opens the list as soon as the form's data is bound, so it appears without a click.
		showIncludeOrgForm();
	}
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();
		switch(fieldKey) {
		// Clicking the label again rebuilds and shows the list again.
		case(LBL_INCLUDEORG):this.showIncludeOrgForm();break;
		default : break;
		}
	}
	/**
	 * 显示包含行政组织列表
	 */
	private void showIncludeOrgForm() {
		setColor();
		checkPermission(VIEW_COSTCENTER_INCLUDEORG);
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(VIEW_COSTCENTER_INCLUDEORG);
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(AP_RIGHT);

		List<QFilter> filters = this.getQFilters();
		// 设置数据过滤
		parameter.getListFilterParameter().setQFilters(filters);
	
		String caption = this.getCaption();
		parameter.setCaption(caption);
		
		// 设置传递参数
		parameter.setCustomParam("caption", caption);
		// ccaid is passed on as a string, so a receiver that casts it to String, as setFilter in
		// CostCenterIncOrgList does, gets no cast error.
		parameter.setCustomParam(COSTCENTERID, this.getView().getFormShowParameter().getCustomParam(COSTCENTERID).toString());
		parameter.setCustomParam("ccaEnable", this.getView().getFormShowParameter().getCustomParam("ccaEnable"));
		// 显示表单
		this.getView().showForm(parameter);
	}
	/**
	 * 行政组织按钮设置选中色
	 */
	private void setColor() {
		// 创建标签控件
		LabelAp relateLabelPanelAp = new LabelAp();
		// 设置标签key
		relateLabelPanelAp.setKey(LBL_INCLUDEORG);
		// 选中时字体显示颜色
		relateLabelPanelAp.setForeColor("themeColor");
		// 设置标签名称
		relateLabelPanelAp.setName(new LocaleString(
				ResManager.loadKDString("包含行政组织", "CostCenterIncludeOrgPlugin_0", "hrmp-hbss-formplugin")));
		relateLabelPanelAp.setFontSize(14);
		// Keeps the rebuilt label clickable, since updateControlMetadata replaces the label's
		// control.
		relateLabelPanelAp.setClickable(true);
		// 把创建的控件加载到流式容器控件中
		this.getView().updateControlMetadata("linkflex", relateLabelPanelAp.createControl());
	}

	/**
	 * 获取默认过滤条件：成本中心id
	 * @return 默认过滤条件
	 */
	private List<QFilter> getQFilters() {
		List<QFilter> filters = new ArrayList<>(10);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Here ccaid is read as a Long, unlike the string copy passed in showIncludeOrgForm; when
		// it is absent, the list gets no filter.
		Long ccaid = (Long) parameter.getCustomParam(COSTCENTERID);
		if (null != ccaid) {
			QFilter filter = new QFilter(COSTCENTERID, "=", ccaid);
			filters.add(filter);
		}
		return filters;
	}
	/**
	 * 获取标题，为空时返回空字符串
	 */
	private String getCaption() {
		String caption = (String) this.getView().getFormShowParameter().getCustomParam("caption");
		if (HRStringUtils.isEmpty(caption)) {
			return "";
		}
		return caption;
	}
	
	/**
	 * Throws the platform's no-permission message when the request context's user lacks the given
	 * permission item on entityName, which stops showIncludeOrgForm before the list opens.
	 */
	private void checkPermission(String entityName) {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		boolean hasPerm = HRPermissionServiceHelper.hasPerm(userId, entityName, "47150e89000000ac");
		if (!hasPerm) {
			throw new KDBizException(HRBaseUtils.getNoPermMsg());
		}
	}

}
