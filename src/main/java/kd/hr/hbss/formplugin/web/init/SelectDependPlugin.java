/*
 * Builds a confirmation dialog with one checkbox per initialization item id passed in the
 * "unselectItemSet" form parameter, and returns the ids left checked to the parent form. Several
 * form events must agree on the key "checkbox_" plus the id. getEntityType registers a boolean
 * property per id on a cloned entity type. loadCustomControlMetas and beforeBindData add matching
 * checkbox controls to the "loaderflex" panel, createNewData checks every box, and onGetControl
 * supplies a control object for those keys. afterBindData fills the HTML prompt with the names of
 * the items in "toAddItemSet", and the confirm button collects the checked ids.
 */
package kd.hr.hbss.formplugin.web.init;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbss.formplugin.web.init.util.InitUtil;
import kd.hr.hbss.formplugin.web.init.util.SelectItemControlApUtil;

public class SelectDependPlugin extends HRDynamicFormBasePlugin {

	public static final String BTN_CONFIRM = "btn_confirm";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, click never receives the confirm button.
		this.addClickListeners(BTN_CONFIRM);
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
		// The set is iterated below without a null check, so the form must be opened with this
		// parameter.
		Set<Long> unselectItemSet = (Set<Long>) formShowParameter.getCustomParam("unselectItemSet");
		// Labels are names queried from hbss_inititem by id; an id with no matching row gets a
		// null label.
		Map<Long, String> itemNameMap = itemId2NameMap(unselectItemSet);
		FlexPanelAp loaderFlex = SelectItemControlApUtil.createFlexPanelAp("loaderFlex");
		//先预创建
		for (Long itemId : unselectItemSet) {
			FieldAp itemCb = createCheckBoxAp("checkbox_" + itemId, itemNameMap.get(itemId));
			loaderFlex.getItems().add(itemCb);
		}
		//然后将预创建的panel放入待装载flexpanel(define items)中
		Map<String, Object> mapHead = Maps.newHashMapWithExpectedSize(2);
		// Key of the designed panel that receives the generated checkboxes; only the items list of
		// the built flex panel is merged into it.
		mapHead.put("id", "loaderflex");
		mapHead.put("items", loaderFlex.createControl().get("items"));
		e.getItems().add(mapHead);
	}

	/**
	 * Builds the design-time metadata for one checkbox, defaulting to checked. The layout FieldAp
	 * and its CheckBoxField share the same id and key, so the control binds to the property of
	 * that name registered in getEntityType.
	 */
	private FieldAp createCheckBoxAp(String key, String name) {
		FieldAp fieldAp = new FieldAp();
		fieldAp.setId(key);
		fieldAp.setKey(key);
		fieldAp.setName(new LocaleString(name));

		CheckBoxField cb = new CheckBoxField();
		cb.setId(key);
		cb.setKey(key);
		cb.setName(new LocaleString(name));
		cb.setDefValue(true);
		cb.setShowStyle(1);
		fieldAp.setField((Field) cb);
		return fieldAp;
	}

	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		// Every item starts checked, matching the metadata default, so confirming without changes
		// returns the whole set.
		Set<Long> unselectItemSet = InitUtil.getLongSetFromFormParameter(getView(), "unselectItemSet");
		DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
		for (Long itemId : unselectItemSet) {
			dataEntity.set("checkbox_" + itemId, Boolean.TRUE);
		}
		e.setDataEntity(dataEntity);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Set<Long> unselectItemSet = InitUtil.getLongSetFromFormParameter(getView(), "unselectItemSet");
		FlexPanelAp loaderFlex = SelectItemControlApUtil.createFlexPanelAp("loaderFlex");
		//先预创建
		for (Long itemId : unselectItemSet) {
			// The runtime controls are rebuilt on each bind with the same keys as the metadata;
			// createControlIndex then registers the added items with the view so they can be
			// looked up by key.
			FieldAp itemCb = createCheckBoxAp("checkbox_" + itemId, "itemname_" + itemId);
			loaderFlex.getItems().add(itemCb);
		}
		//然后将预创建的panel放入待装载flexpanel中
		Container myFldPanel = (Container) this.getView().getControl("loaderflex");
		myFldPanel.getItems().addAll(((Container) loaderFlex.buildRuntimeControl()).getItems());
		this.getView().createControlIndex(myFldPanel.getItems());
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Properties are registered on a clone so the original entity type is left untouched; a
		// failed clone is rethrown as a KDException carrying the exception message.
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("SelectDependPlugin", exp.getMessage()));
		}
		Set<Long> unselectItemSet = InitUtil.getLongSetFromFormParameter(getView(), "unselectItemSet");
		for (Long itemId : unselectItemSet) {
			BooleanProp cbProp = new BooleanProp();
			cbProp.setName("checkbox_" + itemId);
			cbProp.setDisplayName(new LocaleString("checkbox_" + itemId));
			// Ignored by the database, so these flags exist only in the form model.
			cbProp.setDbIgnore(true);
			cbProp.setAlias("");
			newMainType.registerSimpleProperty(cbProp);
		}
		e.setNewEntityType(newMainType);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		String controlKey = e.getKey();
		// Any "checkbox_" key gets a fresh TextEdit bound to this view, because these keys are
		// generated at runtime rather than designed into the form.
		if (controlKey.startsWith("checkbox_")) {
			TextEdit textEdit = new TextEdit();
			textEdit.setKey(controlKey);
			textEdit.setView(this.getView());
			e.setControl(textEdit);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		if (HRStringUtils.equals(source.getKey(), BTN_CONFIRM)) {
			Set<Long> unselectItemSet = InitUtil.getLongSetFromFormParameter(getView(), "unselectItemSet");
			DynamicObject dyno = this.getModel().getDataEntity();
			Set<Long> confirmItemIdSet = collectConfirmItem(unselectItemSet, dyno);
			// An empty selection keeps the dialog open with a tip; otherwise the checked ids go to
			// the parent before the dialog closes.
			if (CollectionUtils.isEmpty(confirmItemIdSet)) {
				String tip = ResManager.loadKDString("请选择需要执行的数据", "SelectDependPlugin_1", "hrmp-hbss-formplugin");
				this.getView().showTipNotification(tip);
				return;
			}
			this.getView().returnDataToParent(confirmItemIdSet);
			this.getView().close();
		}
	}

	/**
	 * Keeps the ids whose checkbox property is true; for example, the set {10, 20} with
	 * checkbox_10 true and checkbox_20 false gives {10}.
	 */
	private Set<Long> collectConfirmItem(Set<Long> unselectItemSet, DynamicObject dyno) {
		Set<Long> confirmItemIdSet = Sets.newHashSetWithExpectedSize(unselectItemSet.size());
		for (Long itemId : unselectItemSet) {
			if (dyno.getBoolean("checkbox_" + itemId)) {
				confirmItemIdSet.add(itemId);
			}
		}
		return confirmItemIdSet;
	}

	private Map<Long, String> itemId2NameMap(Set<Long> itemIdSet) {
		if (itemIdSet == null || itemIdSet.size() == 0) {
			return Maps.newHashMapWithExpectedSize(0);
		}
		return InitUtil.queryIdNameMap("hbss_inititem", new QFilter[]{new QFilter("id", "in", itemIdSet)});
	}

	/**
	 * Joins item names with commas for display. Null or empty input gives an empty string without
	 * querying. Names pass through a HashSet, so duplicate names collapse and their order is not
	 * kept, and an id missing from the query result adds null.
	 */
	private String itemId2NameStr(Set<Long> itemIdSet) {
		if (itemIdSet == null || itemIdSet.size() == 0) {
			return "";
		}
		Map<Long, String> itemNameMap = itemId2NameMap(itemIdSet);
		Set<String> itemNameSet = Sets.newHashSetWithExpectedSize(itemNameMap.size());
		for (Long itemId : itemIdSet) {
			itemNameSet.add(itemNameMap.get(itemId));
		}
		return HRStringUtils.arrayToString(itemNameSet.toArray(), ",");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Set<Long> toAddItemSet = InitUtil.getLongSetFromFormParameter(getView(), "toAddItemSet");
		String toAddItemNameStr = itemId2NameStr(toAddItemSet);
		Html html = (Html) this.getView().getControl("htmlap");
		String confirmTip = ResManager.loadKDString(
				"初始化项\"%s\"须在以下前置初始化项完成初始化后，才能进行初始化，请确认需要的前置初始化项：",
				"SelectDependPlugin_0",
				"hrmp-hbss-formplugin");
		// The %s placeholder receives the joined names of the items being added.
		html.setConent(String.format(confirmTip, toAddItemNameStr));
	}

}
