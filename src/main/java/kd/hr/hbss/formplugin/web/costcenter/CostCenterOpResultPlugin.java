/*
 * Backs a small result dialog that a caller opens with custom parameters. content fills an HTML
 * panel, tipsContent and an optional tipsTitle become a tip on the title label, and a non-empty
 * mustInput makes the brled field required. The two buttons record "ok" or "canel" in the clickbtn
 * model field. beforeClosed reads that field to hand the choice and brled back to the parent view.
 */
package kd.hr.hbss.formplugin.web.costcenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class CostCenterOpResultPlugin extends HRDynamicFormBasePlugin {

	@Override
	public void registerListener(EventObject e) {
		// Without these registrations beforeClick would not see the buttons, and clickbtn would
		// stay unset.
		this.addClickListeners("btnok");
		this.addClickListeners("btncanel");
	}

	@Override
	public void beforeBindData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String content = (String) parameter.getCustomParam("content");
		String mustInput = (String) parameter.getCustomParam("mustInput");
		String tipsTitle = (String) parameter.getCustomParam("tipsTitle");
		String tipsContent = (String) parameter.getCustomParam("tipsContent");
		// Each parameter is optional; an empty or missing one leaves its control as designed.
		if (HRStringUtils.isNotEmpty(content)) {
			Html html = (Html) this.getView().getControl("fcontent");
			html.setConent(content);
		}
		if (HRStringUtils.isNotEmpty(tipsContent)) {
			Label label = (Label) this.getView().getControl("ftitle");
			Tips tips = new Tips();
			tips.setType("text");
			tips.setContent(new LocaleString(tipsContent));
			if (HRStringUtils.isNotEmpty(tipsTitle)) {
				tips.setTitle(new LocaleString(tipsTitle));
			}
			label.addTips(tips);
		}
		if (HRStringUtils.isNotEmpty(mustInput)) {
			FieldEdit field = (FieldEdit) this.getView().getControl("brled");
			field.setMustInput(true);
		}
	}

	public void beforeClick(BeforeClickEvent evt) {
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		switch (key) {
		case "btnok":
			this.getModel().setValue("clickbtn", "ok");
			break;
		case "btncanel":
			this.getModel().setValue("clickbtn", "canel");
			break;
		default:
			break;
		}
	}

	public void beforeClosed(BeforeClosedEvent e) {
		String clickStatus = (String) this.getModel().getValue("clickbtn");
		Map<String, Object> returnData = new HashMap<String, Object>();
		// Any close without a prior ok click, including closing the window directly, returns canel
		// with a null brled, so the parent always receives both keys.
		if (null != clickStatus && clickStatus.equals("ok")) {
			Object brled = this.getModel().getValue("brled");
			returnData.put("clickStatus", "ok");
			returnData.put("brled", brled);
		} else {
			returnData.put("clickStatus", "canel");
			returnData.put("brled", null);
		}
		this.getView().returnDataToParent(returnData);
	}

}
