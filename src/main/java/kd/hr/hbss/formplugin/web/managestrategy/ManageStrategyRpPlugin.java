/*
 * Form plugin that fills the strategyentry grid with the strategy entries of one organization.
 * beforeBindData reads the organization id from the currentObjectPKId custom parameter and loads
 * entries through StrategyServiceHelper. setStrategyEntry sorts them by business type id and adds
 * them as rows in a single batch. getColName, getSelectFields and getEntityName are overridable
 * hooks, and the columns named by getColName must line up one to one with the select fields.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbss.bussiness.servicehelper.StrategyServiceHelper;

/**
 * @Description 管理策略-基本信息
 */
public class ManageStrategyRpPlugin extends HRDynamicFormBasePlugin implements ClickListener {

	private static String STRATEGYENTRY = "strategyentry";
	private static String seperator = ",";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The custom parameter must be a String holding a number, since it is cast and then parsed
		// with Long.valueOf.
		String currentOrgId = (String) parameter.getCustomParam("currentObjectPKId");
		String selectFields = getSelectFields();
		// The business type id is added only to the query, so the sort can read it; it does not
		// become a grid column.
		selectFields = selectFields + ", bussinessfield.bussinesstype.id";
		String entityName =  getEntityName();
		DynamicObjectCollection dynCol = StrategyServiceHelper.getStrategyEntryColByOrg(entityName, Long.valueOf(currentOrgId),
				selectFields);
		if ( dynCol!= null && dynCol.size() > 0) {
			setStrategyEntry(dynCol);
		}

	}


	public void setStrategyEntry(DynamicObjectCollection dynCol) {
		TableValueSetter vs = this.getTableValueSetter();
		String selectFields = getSelectFields();
		// Fields are split on "," and each part is trimmed: "a, b" gives "a" and " b", and the
		// trim turns the second into "b".
		String[] selectFieldsArr = HRStringUtils.split(selectFields, seperator);
		sortEntryByBusniessField(dynCol);
		for (DynamicObject dynObj : dynCol) {
			List<String> fieldValues = new ArrayList<>(selectFieldsArr.length);
			for (String selectField : selectFieldsArr) {
				// Every value is read as a string, in select-field order, so each position must
				// match the same position in getColName.
				String fieldValue =  dynObj.getString(selectField.trim());
				fieldValues.add(fieldValue);
			}
			vs.addRow(fieldValues.toArray());
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// All rows are created in one batch; the current row index is then set to -1 so that no
		// row is current.
		model.batchCreateNewEntryRow(STRATEGYENTRY, vs);
		model.setEntryCurrentRowIndex(STRATEGYENTRY, -1);
	}


	private void sortEntryByBusniessField(DynamicObjectCollection dynCol) {
		if (null != dynCol && dynCol.size() !=0) {
			dynCol.sort(new Comparator<DynamicObject>() {
				// 重写compare方法，按照业务类型id进行正序排序
				@Override
				public int compare(DynamicObject entryDy, DynamicObject nextEntryDy) {
					// Sorts in place by ascending business type id, using the extra field added in
					// beforeBindData.
					Long entryDyId = entryDy.getLong("bussinessfield.bussinesstype.id");
					Long nextEntryDyId = nextEntryDy.getLong("bussinessfield.bussinesstype.id");
					return entryDyId.compareTo(nextEntryDyId);
				}
			});
		}
	}

	private TableValueSetter getTableValueSetter() {
		TableValueSetter setter = new TableValueSetter(getColName());
		return setter;
	}

	/**
	 * Column keys for the table setter; this base returns null.
	 */
	protected String[] getColName() {
		return null;
	}

	/**
	 * Comma-separated field paths whose order sets the order of the grid columns.
	 */
	protected String getSelectFields() {
		StringBuilder str = new StringBuilder();
        str.append("bussinessfield.bussinesstype.name, ");
        str.append("strategy.name, ");
        str.append("strategy.name, ");
        str.append("inheritedorg.name");
        return str .toString();
	}

	/**
	 * Entity queried in beforeBindData; this base returns null.
	 */
	protected String getEntityName() {
		return null;
	}

}
