/*
 * Configures the subscriber detail list and guards cancelling a subscription. When the list is
 * opened with isPub = "1", the last column is hidden, and every load is limited to substatus "1".
 * The "unsub" operation looks up the publisher's issubscribe flag: "1" blocks it, and "3" asks for
 * confirmation first. Confirmation takes two passes. The first pass shows the dialog and cancels.
 * A Yes answer then calls "statusconvert" with the afterconfirm flag set.
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

import org.apache.commons.lang3.StringUtils;

public class MsgSubDetailList extends HRDataBaseList {
	private static final Log LOGGER = LogFactory.getLog(MsgSubDetailList.class);

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// The cast requires the view to have been opened with a ListShowParameter, as
		// MsgPublishList and MsgSubList do.
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		String isPub = (String) listShowParameter.getCustomParam("isPub");
		if (StringUtils.equals(isPub, "1")) {
			List<IListColumn> columns = args.getListColumns();
			// Columns are removed from the end, so the hidden column is whichever one is
			// configured last.
			columns.remove(columns.size() - 1);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> filters = e.getQFilters();
		QFilter pubStatusFilter = null;
		// Every load of this list adds substatus = "1", whatever the opener passed.
		pubStatusFilter = new QFilter("substatus", QCP.equals, "1");
		filters.add(pubStatusFilter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate fop = (FormOperate) args.getSource();
		String operateKey = fop.getOperateKey();
		switch (operateKey) {
		case "unsub":
			FormOperate operate = (FormOperate) args.getSource();
			ListSelectedRowCollection selectedRowCollection = args.getListSelectedData();
			HRBaseServiceHelper subhelper = new HRBaseServiceHelper("hbss_msgsubscriber");
			// Only the first selected row is looked up; any further selected rows are not checked.
			DynamicObject subdy = subhelper.queryOne(selectedRowCollection.get(0).getPrimaryKeyValue());
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
			// The subscriber's msgpublisher.id leads to the publisher, and only its issubscribe
			// field is loaded.
			DynamicObject dy = helper.queryOne("issubscribe", Long.valueOf(subdy.getLong("msgpublisher.id")));
			String issubscribe = dy.getString("issubscribe");
			// "1" means cancellation is refused. "3" needs confirmation. Any other value lets
			// "unsub" run unchanged.
			if (StringUtils.equals("1", issubscribe)) {
				getView().showErrorNotification(
						ResManager.loadKDString("当前订阅消息不允许取消订阅", "MsgSubDetailList_0", "hrmp-hbss-formplugin", new Object[0]));
				args.setCancel(true);
			} else if (StringUtils.equals("3", issubscribe)) {
				RefObject<String> afterConfirm = new RefObject<>();
				// If afterconfirm is absent from the option, this is the first pass: show the
				// confirm dialog and cancel the operation.
				if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
					ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
					getView().showConfirm(ResManager.loadKDString("取消订阅后将不再收到消息推送，确认取消吗？", "MsgSubDetailList_1",
							"hrmp-hbss-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
							confirmCallBackListener);
					args.setCancel(true);
				}
				// Marks the option as confirmed once the variable check has run.
				operate.getOption().setVariableValue("afterconfirm", "true");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if (e.getCallBackId().equals("callBackId")) {
			int result = e.getResult().getValue();
			if (result == MessageBoxResult.Yes.getValue()) {
				// A fresh option carries afterconfirm = "true" into the "statusconvert" operation
				// started after a Yes answer.
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("afterconfirm", "true");
				getView().invokeOperation("statusconvert", operateOption);
			}
		}
	}
}
