package kd.hr.hbss.formplugin.web.managestrategy;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.servicehelper.StrategyServiceHelper;

public class ManageStrategyEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

	/**
	 * 页面id
	 */
	private static final String CURRENT_PAGE_ID = "pageid";

	/**
	 * 保存
	 */
	private static final String KEY_SAVE = "save";

	/**
	 * true
	 */
	private static final String VALUE_TRUE = "true";

	/**
	 * false
	 */
	private static final String VALUE_FALSE = "false";

	/**
	 * 修改操作
	 */
	private static final String KEY_MODIFY = "modify";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit entryDefStrategyEdit = this.getView().getControl("entrydefstrategy");
		entryDefStrategyEdit.addBeforeF7SelectListener(this);

		OrgEdit hrbuEdit = this.getView().getControl("entryhrbu");
		hrbuEdit.addBeforeF7SelectListener(this);

		// 默认继承组织
		BasedataEdit inheritedOrgEdit = this.getView().getControl("inheritedorg");
		inheritedOrgEdit.addBeforeF7SelectListener(this);
		// 继承组织选择过滤
		BasedataEdit entryInheritedOrgEdit = this.getView().getControl("entryinheritedorg");
		entryInheritedOrgEdit.addBeforeF7SelectListener(this);

		// 注册按钮点击事件
		addItemClickListeners(KEY_MODIFY);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate formOperate = (FormOperate) e.getSource();
		String operKey = formOperate.getOperateKey();
		switch (operKey) {
			case KEY_SAVE:
				doBeforeSave(e);
				break;
			case KEY_MODIFY:
				changeViewStatus(e);
				break;
			default:
				break;
		}
	}

	private void changeViewStatus(BeforeDoOperationEventArgs e) {
		String status = (String)this.getModel().getValue("status");
		String enable = (String)this.getModel().getValue("enable");
		// Edit mode is allowed only when status is "C" and enable is "1". Every other combination
		// makes the form read-only.
		if(StringUtils.equals("C", status)&&StringUtils.equals("1", enable)){
			this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
		}else{
			this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
		}
		this.getView().updateView();

	}


	private void doBeforeSave(BeforeDoOperationEventArgs e) {
		// The model's dirty flag is checked first. The database comparison then catches edits that
		// were made and then undone, which leave the flag set but change nothing.
		boolean dirty = this.getModel().getDataChanged();
		if(!dirty){
			String message = ResManager.loadKDString("无数据变更，无需保存", "ManageStrategyEditPlugin_1", "hrmp-hbss-formplugin");
			this.getView().showTipNotification(message);
			// Sending the form action pushes the tip to the client even though the operation is
			// cancelled.
			this.getView().sendFormAction(this.getView());
			e.setCancel(true);
			return;
		}
		if(!checkIsDataChange()){
			String message = ResManager.loadKDString("无数据变更，无需保存", "ManageStrategyEditPlugin_1", "hrmp-hbss-formplugin");
			this.getView().showTipNotification(message);
			this.getView().sendFormAction(this.getView());
			e.setCancel(true);
			return;
		}
	}

	/**
	 * 判断当前要保存的数据是否和数据库中相同
	 * @return
	 */
	private Boolean checkIsDataChange() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// The stored strategy is looked up by org team. If no record is found, the data counts as
		// changed.
		long orgteamId = dataEntity.getLong("orgteam.id");
		HRBaseServiceHelper strategyHelper = new HRBaseServiceHelper(getStrategyPageName());
		QFilter orgteamIdQFilter = new QFilter("orgteam", "=", orgteamId);
		DynamicObject strategyDy = strategyHelper.loadDynamicObject(orgteamIdQFilter);
		if(strategyDy == null){
			return true;
		}
		long oldDefstrategytypeId = strategyDy.getLong("defstrategytype.id");
		long oldnheritedorgId = strategyDy.getLong("inheritedorg.id");

		long currentDefstrategytypeId = dataEntity.getLong("defstrategytype.id");
		long currentInheritedorgId = dataEntity.getLong("inheritedorg.id");

		// 表头默认策略或者表头继承组织有修改
		if(oldDefstrategytypeId != currentDefstrategytypeId || oldnheritedorgId !=  currentInheritedorgId){
			return true;
		}

		// 查询分录是否有修改
		DynamicObjectCollection currentEntryentityColl = this.getModel().getEntryEntity("entryentity");
		HRBaseServiceHelper strategyEntryHelper = new HRBaseServiceHelper(getStrategyEntryPageName());
		DynamicObject[] strategyEntryDys = strategyEntryHelper.query("bussinessfield,strategy,inheritedorg,hrbu", new QFilter[]{orgteamIdQFilter});
		Map<Long, DynamicObject> strategyEntryMap = strategyEntryConvertToMap(strategyEntryDys);
		if(currentEntryentityColl.size() != strategyEntryDys.length){
			return true;
		}
		for(DynamicObject currentEntry : currentEntryentityColl){
			Long currentBusinessFieldId = currentEntry.getLong("bussinessfield.id");
			long curStrategyId = currentEntry.getLong("entrydefstrategy.id");
			long curInheritedorgId = currentEntry.getLong("entryinheritedorg.id");
			long curHrbuId = currentEntry.getLong("entryhrbu.id");
			// Rows are matched to stored rows by business field id, which assumes one row per
			// business field. A row whose field has no stored row gives a null oldEntry.
			DynamicObject oldEntry = strategyEntryMap.get(currentBusinessFieldId);
			if(oldEntry == null){
				return true;
			}
			long oldStrategyId = oldEntry.getLong("strategy.id");
			long oldInheritedorgId = oldEntry.getLong("inheritedorg.id");
			long oldHrbuId = oldEntry.getLong("hrbu.id");
			// 分录里面的默认策略，继承组织，业务主体任一项有不同，即认为有数据变更
			if(curStrategyId == oldStrategyId && curInheritedorgId == oldInheritedorgId && curHrbuId == oldHrbuId){
				continue;
			}else {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将查询出来的实体数据根据业务字段整合成map
	 * @param strategyEntryDys
	 * @return
	 */
	private Map<Long, DynamicObject> strategyEntryConvertToMap(DynamicObject[] strategyEntryDys){
		// When two stored rows share a business field, the later one replaces the earlier in the
		// map.
		Map<Long, DynamicObject> strategyEntryMap = Maps.newHashMapWithExpectedSize(strategyEntryDys.length);
		for(DynamicObject entry : strategyEntryDys){
			Long businessfieldId = entry.getLong("bussinessfield.id");
			strategyEntryMap.put(businessfieldId, entry);
		}
		return strategyEntryMap;
	}


	/**
	 * 策略页面名称，子类复写
	 * @return
	 */
	public String getStrategyPageName() {
		return null;
	}

	/**
	 * 策略分录页面名称，子类复写
	 * @return
	 */
	public String getStrategyEntryPageName() {
		return null;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String proeName = e.getProperty().getName();
		switch (proeName) {
			case "bussinessfield":
				doBusinessFieldChange();
				break;
			case "defstrategytype":
				doDefStrategyTypeChange(e);
				break;
			case "inheritedorg":
				doInheritedOrgChange(e);
				break;
			case "entrydefstrategy":
				doEntryStrategyChange(e);
				break;
			case "entryinheritedorg":
				doEntryInheritedOrgChange(e);
				break;
			case "entryhrbu":
				doEntryHrbuChange(e);
				break;
			default:
				break;
		}
	}

	/**
	 * 业务字段值修改时
	 */
	private void doBusinessFieldChange() {
		int entryRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		this.getView().setEnable(true, entryRowIndex, "entrydefstrategy");
	}

	/**
	 * 分录业务主体变化
	 * @param e
	 */
	private void doEntryHrbuChange(PropertyChangedArgs e) {
		// Only the first change set entry is read. Batch changes across several rows are treated
		// as a change to that one row.
		int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject org = (DynamicObject)e.getChangeSet()[0].getNewValue();// 新值

		if(!ObjectUtils.isEmpty(org)){
			// Writing the id back to the same field fires this handler again. On that second call
			// the org is set again and both dates move to now.
			this.getModel().setValue("entryhrbu", org.get("id"), entryCurrentRowIndex);
		}
		// 将生效日期阈值设置为当前日期
		this.getModel().setValue("entryeffdt", new Date(System.currentTimeMillis()), entryCurrentRowIndex);
		this.getModel().setValue("effdt", new Date(System.currentTimeMillis()));
	}

	/**
	 * 分录继承组织变化
	 * @param e
	 */
	private void doEntryInheritedOrgChange(PropertyChangedArgs e) {
		DynamicObject org = (DynamicObject)e.getChangeSet()[0].getNewValue();// 新值
		int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
		String entryDefStrategy = getEntryDefStrategy(entryCurrentRowIndex);
		DynamicObject strategyEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
		Long bussinessFieldId = strategyEntry.getLong("bussinessfield.id");
		Long orgId = null;
		if(!ObjectUtils.isEmpty(org)){
			orgId = org.getLong("id");
		}

		// 判断当前行数据是否是在继承组织变动时设置的值，如果是，那么在后续流程中不进行实体的改动
		String isFromHead = getValueFromPageCache("entryinheritedorg"+entryCurrentRowIndex);
		if(HRStringUtils.equals(isFromHead, VALUE_TRUE)){
			putValueFromPageCache("entryinheritedorg"+entryCurrentRowIndex, VALUE_FALSE);
			Long entryinheritedorgId = strategyEntry.getLong("entryinheritedorg.id");
			if(entryinheritedorgId != null && orgId != null) {
				// 改动来源组织
				Long newEntrysourceorgId = orgId;
				// 当前是否有来源组织值，有则进行替换
				newEntrysourceorgId = getNewEntrysourceorgId(strategyEntry, bussinessFieldId, orgId, newEntrysourceorgId);
				this.getModel().setValue("entrysourceorg", newEntrysourceorgId, entryCurrentRowIndex);
			}
			return;
		}

		// 分录默认策略为个性化，且分录继承组织进行了修改
		if(HRStringUtils.equals(entryDefStrategy, "5") && org!=null){
			Long entryinheritedorgId = strategyEntry.getLong("entryinheritedorg.id");
			if(entryinheritedorgId != null) {
				// 改动来源组织
				Long newEntrysourceorgId = orgId;
				// 当前是否有来源组织值，有则进行替换
				newEntrysourceorgId = getNewEntrysourceorgId(strategyEntry, bussinessFieldId, orgId, newEntrysourceorgId);
				this.getModel().setValue("entrysourceorg", newEntrysourceorgId, entryCurrentRowIndex);
			}
			// 根据默认策略设置业务主体
			DynamicObject strategy = (DynamicObject)strategyEntry.get("entrydefstrategy");
			Map<String, Object> hrbuByStrategyType = getEntryHrbuByStrategyType(strategy, orgId);
			if(hrbuByStrategyType != null){
				this.getModel().setValue("entryhrbu", hrbuByStrategyType.get("hrbu"), entryCurrentRowIndex);
			}
			// 将生效日期阈值设置为当前日期
			this.getModel().setValue("entryeffdt", new Date(System.currentTimeMillis()), entryCurrentRowIndex);
			this.getModel().setValue("effdt", new Date(System.currentTimeMillis()));
			// 标记该行继承组织为手动设置，表头继承组织变化时不再覆盖
			putValueFromPageCache("entryinheritedorg"+bussinessFieldId+entryCurrentRowIndex, VALUE_TRUE);
		}else{
			// 清除该行继承组织的手动设置标记
			putValueFromPageCache("entryinheritedorg"+bussinessFieldId+entryCurrentRowIndex, VALUE_FALSE);
		}
	}

	/**
	 * 获取改动来源组织值
	 * @param strategyEntry
	 * @param bussinessFieldId
	 * @param orgId
	 * @param newEntrysourceorgId
	 * @return
	 */
	private Long getNewEntrysourceorgId(DynamicObject strategyEntry, Long bussinessFieldId, Long orgId, Long newEntrysourceorgId) {
		HRBaseServiceHelper strategyEntryHelper = new HRBaseServiceHelper("hbss_orgstrentry");
		// Whether the row is already stored in hbss_orgstrentry decides whether the org or the
		// employee strategy entries are searched for the source org.
		boolean exists = strategyEntryHelper.isExists(strategyEntry.getLong("id"));
		if(exists){
			DynamicObject[] orgStrategyEntryByOrg = StrategyServiceHelper.getOrgStrategyEntryByOrgAndBussinessField(orgId, bussinessFieldId);
			if(!ObjectUtils.isEmpty(orgStrategyEntryByOrg)){
				// 组织分录字段中记录的业务主体改动来源组织
				newEntrysourceorgId = orgStrategyEntryByOrg[0].getLong("sourceorg.id");
			}
		}else {
			DynamicObject[] empStrategyEntryByOrg = StrategyServiceHelper.getEmpStrategyEntryByOrgAndBussinessField(orgId, bussinessFieldId);
			if(!ObjectUtils.isEmpty(empStrategyEntryByOrg)){
				// 员工分录字段中记录的业务主体改动来源组织
				newEntrysourceorgId = empStrategyEntryByOrg[0].getLong("sourceorg.id");
			}
		}
		return newEntrysourceorgId;
	}

	/**
	 * 分录默认策略修改事件
	 * @param e
	 */
	private void doEntryStrategyChange(PropertyChangedArgs e) {
		int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();

		setEntryFieldsEnableByEntryStrategy(entryCurrentRowIndex);
		// 判断要设置的策略是否和表头策略不同，不同则将分录策略设置为自定义
		String defStrategy = this.getDefStrategy();
		String entryDefStrategy = this.getEntryDefStrategy(entryCurrentRowIndex);
		// Type "1" marks the row as differing from the header. Type "0" makes header changes
		// refill it.
		if(!HRStringUtils.equals(defStrategy, entryDefStrategy)){
			this.getModel().setValue("strategyentrytype","1", entryCurrentRowIndex);
		}else {
			this.getModel().setValue("strategyentrytype","0", entryCurrentRowIndex);
		}


		// 点击确定按钮后，修改分录策略时，不进行填充
		String isFromHead = getValueFromPageCache("entrydefstrategy"+entryCurrentRowIndex);
		if(HRStringUtils.equals(isFromHead, VALUE_TRUE)){
			putValueFromPageCache("entrydefstrategy"+entryCurrentRowIndex, VALUE_FALSE);
			return;
		}

		// 分录策略改变时，将生效日期阈值设置为当前日期
		this.getModel().setValue("entryeffdt", new Date(System.currentTimeMillis()), entryCurrentRowIndex);
		this.getModel().setValue("effdt", new Date(System.currentTimeMillis()));

		DynamicObject strategyEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
		DynamicObject strategy = (DynamicObject)strategyEntry.get("entrydefstrategy");

		// 表头对应的组织
		DynamicObject adminorg = (DynamicObject)this.getModel().getValue("orgteam");
		Long orgId = adminorg.getLong("id");
		// 默认策略变化后，如果分录默认策略不是个性化，那么则需要对继承组织和业务主体进行填充
		if(entryDefStrategy==null || HRStringUtils.equals(entryDefStrategy, "5")){
			this.getModel().setValue("entryinheritedorg", null, entryCurrentRowIndex);
			this.getModel().setValue("entryhrbu", null, entryCurrentRowIndex);
		}else if(HRStringUtils.equals(entryDefStrategy, "3")){
			this.getModel().setValue("entryinheritedorg", orgId, entryCurrentRowIndex);
			// 如果策略是公司，那么业务主体需要用户手动选择
			this.getModel().setValue("entryhrbu", null, entryCurrentRowIndex);
			this.getModel().setValue("entrysourceorg", orgId, entryCurrentRowIndex);
		}else if(HRStringUtils.equals(entryDefStrategy, "4")){
			this.getModel().setValue("entryinheritedorg", orgId, entryCurrentRowIndex);
			this.getModel().setValue("entryhrbu", orgId, entryCurrentRowIndex);
			this.getModel().setValue("entrysourceorg", orgId, entryCurrentRowIndex);
		}else {
			Map<String, Object> hrbuByStrategyType = getEntryHrbuByStrategyType(strategy, orgId);
			// If the service returns no entry for this org, the row's org fields keep their old
			// values.
			if(hrbuByStrategyType == null){
				return;
			}
			this.getModel().setValue("entryinheritedorg", hrbuByStrategyType.get("inheritedorg"), entryCurrentRowIndex);
			this.getModel().setValue("entryhrbu", hrbuByStrategyType.get("hrbu"), entryCurrentRowIndex);
			this.getModel().setValue("entrysourceorg", hrbuByStrategyType.get("sourceorg"), entryCurrentRowIndex);
		}
	}

	/**
	 * 头部继承组织变化时
	 * @param e
	 */
	private void doInheritedOrgChange(PropertyChangedArgs e) {
		DynamicObject org = (DynamicObject)e.getChangeSet()[0].getNewValue();// 新值
		if(org == null){
			return;
		}
		String defStrategyType = getDefStrategy();
		// 默认策略为个性化
		if(HRStringUtils.equals(defStrategyType, "5")){
			Map<Long, Map<String, Object>> hrbuByStrategyType = null;
			Long orgId = org.getLong("id");
			DynamicObject defStrategy = (DynamicObject)this.getModel().getValue("defstrategytype");
			// 缺省继承组织修改后，所有策略正确的实体都会被修改
			hrbuByStrategyType = getHrbuByStrategyType(defStrategy, orgId, true);
			if(ObjectUtils.isEmpty(hrbuByStrategyType)){
				return;
			}
			// The returned map is keyed by org id, and the inner keys are business field id plus a
			// suffix, for example "42hrbu".
			Map<String, Object> strategyMap = hrbuByStrategyType.get(orgId);

			// 分录内容也进行设置
			this.getModel().setValue("effdt", new Date(System.currentTimeMillis()));
			DynamicObjectCollection strategyEntrys = this.getModel().getEntryEntity("entryentity");
			int rowCount = strategyEntrys.getRowCount();
			for(int i =0; i<rowCount; i++){
				String strategyEntryType = getEntryStrategyType(i);
				DynamicObject strategyEntry = strategyEntrys.get(i);

				// 缺省继承组织变动时，分录是自定义的不填充
				if(HRStringUtils.equals(strategyEntryType, "0")){
					Long bussinessFieldId = strategyEntry.getDynamicObject("bussinessfield").getLong("id");
					// 手动设置的继承组织值不进行补充,防止继承组织修改时引发业务主体值填充
					String isSetByCustom = getValueFromPageCache("entryinheritedorg"+bussinessFieldId+i);
					if(!HRStringUtils.equals(isSetByCustom, VALUE_TRUE)){
						putValueFromPageCache("entryinheritedorg"+i, VALUE_TRUE);
						this.getModel().setValue("entryinheritedorg", orgId, i);
						this.getModel().setValue("entryhrbu", strategyMap.get(bussinessFieldId+"hrbu"), i);
					}
				}
			}
		}
	}

	/**
	 * 默认策略修改事件
	 * @param e
	 */
	private void doDefStrategyTypeChange(PropertyChangedArgs e) {
		setFieldsEnableByDefStrategy();
		DynamicObject defStrategy = (DynamicObject)this.getModel().getValue("defstrategytype");// 默认策略
		if(defStrategy == null){
			return;
		}
		Long newStrategyId = defStrategy.getLong("id");

		String strategyCacheId = getValueFromPageCache("defstrategytype");
		// The cache holds the strategy id from before the change. When closedCallBack restores the
		// old value on cancel, this event fires again with the cached id equal to the new id, so
		// no second confirm dialog opens.
		if(!HRStringUtils.equals(strategyCacheId, newStrategyId.toString())){
			DynamicObject oldDefStrategy = (DynamicObject)e.getChangeSet()[0].getOldValue();// 老值
			if(oldDefStrategy == null){
				putValueFromPageCache("defstrategytype", null);
			}else {
				Long oldStrategyId = oldDefStrategy.getLong("id");
				putValueFromPageCache("defstrategytype", oldStrategyId.toString());
			}
			showConfirm();
		}
	}

	/**
	 * 打开新界面修改信息
	 */
	private void showConfirm() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		formShowParameter.setFormId("hbss_changeheaderselect");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "opearateConfirm"));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		Map<String, String> returnData = (Map<String, String>)e.getReturnData();
		if(returnData != null && "btnok".equals(returnData.get("operation"))){
			boolean isFillAll = false;
			if(HRStringUtils.equals(returnData.get("selectvalue"), "1")){
				isFillAll = true;
			}
			doConfirmCallBack(isFillAll);
			// The cached old id is cleared only after the rows are refilled, so a later change
			// compares against an empty cache and asks again.
			putValueFromPageCache("defstrategytype", null);
			// 默认策略修改后，将生效日期阈值设置为当前日期
			this.getModel().setValue("effdt", new Date(System.currentTimeMillis()));
		}else{
			// Cancel or close without "btnok" sets the header strategy back to the cached old id,
			// or to null when none was cached.
			String defStrategy = getValueFromPageCache("defstrategytype");
			Long oldDefStrategyId = null;
			if(!HRStringUtils.isEmpty(defStrategy)){
				oldDefStrategyId = Long.valueOf(defStrategy);
			}
			this.getModel().setValue("defstrategytype", oldDefStrategyId);
		}
	}

	/**
	 * 默认策略修改后，是否填充所有实体
	 * @param isFillAll
	 */
	protected void doConfirmCallBack(boolean isFillAll) {
		DynamicObject defStrategy = (DynamicObject)this.getModel().getValue("defstrategytype");
		String strategyType = getDefStrategy();
		IDataModel dataModel = this.getModel();

		Map<Long, Map<String, Object>> strategyMap = null;
		// 默认策略对应的组织
		DynamicObject adminorg = (DynamicObject)this.getModel().getValue("orgteam");
		Long orgId = adminorg.getLong("id");
		switch (strategyType){
			case "3":
				dataModel.setValue("inheritedorg", Long.valueOf(adminorg.getLong("id")));
				break;
			case "5":
				dataModel.setValue("inheritedorg", null);
				break;
			case "4":
				dataModel.setValue("inheritedorg", Long.valueOf(adminorg.getLong("id")));
				break;
			default:
				// Any strategy type other than "3", "4" or "5" gets its header inherited org from
				// the service. strategyMap then stays non-null and is passed on so each row can
				// use its own per-field values.
				strategyMap = getHrbuByStrategyType(defStrategy, orgId, true);
				Map<String, Object> defStrategyMap = strategyMap.get(orgId);
				dataModel.setValue("inheritedorg", defStrategyMap.get("inheritedorg"));
				break;
		}



		// 表头默认策略
		DynamicObject defStrategyDy = (DynamicObject)dataModel.getValue("defstrategytype");

		// 策略分录信息
		DynamicObjectCollection strategyEntrys = dataModel.getEntryEntity("entryentity");
		// key:分录中的业务字段id,value:根据业务字段id和策略类型查出的策略实体
		Map<Long, DynamicObject> strategyBussinessMap = getStrategyByBussinessFieldAndStrategyType(strategyEntrys, defStrategyDy);

		int rowCount = strategyEntrys.getRowCount();
		for(int i =0; i<rowCount; i++){
			DynamicObject strategyEntry = strategyEntrys.get(i);
			String strategyEntryType = strategyEntry.getString("strategyentrytype");
			// Rows of entry type "0" follow the header. Rows of other types are overwritten only
			// when the user chose "fill all" (selectvalue "1").
			if(HRStringUtils.equals(strategyEntryType, "0") || isFillAll){

				Long bussinessFieldId = strategyEntry.getDynamicObject("bussinessfield").getLong("id");

				// The flag has to be set before setValue, because setValue fires
				// doEntryStrategyChange at once and that handler reads the flag.
				putValueFromPageCache("entrydefstrategy"+i, VALUE_TRUE);
				dataModel.setValue("entrydefstrategy", strategyBussinessMap.get(bussinessFieldId), i);
				setEntryFieldsValueByDefStrategy(strategyType, bussinessFieldId, orgId, strategyMap, i);
				setEntryFieldsEnableByDefStrategy(strategyType, i);

				// The entry-strategy enable rules run after the header ones, so for this row the
				// entry strategy has the last word.
				setEntryFieldsEnableByEntryStrategy(i);
			}
		}

		// Under strategy "3" the HR unit has to be chosen by hand, so focus moves to the first
		// row's HR unit cell.
		if(HRStringUtils.equals(strategyType, "3") && rowCount > 0){
			EntryGrid strategyEntryGrid = this.getView().getControl("entryentity");
			strategyEntryGrid.focusCell(0, "entryhrbu");
		}

	}

	/**
	 * 根据分录集合找到对应的策略实体
	 * @param strategyEntrys
	 * @param defStrategyDy
	 * @return  key:业务字段id, value:策略实体
	 */
	private Map<Long, DynamicObject> getStrategyByBussinessFieldAndStrategyType(DynamicObjectCollection strategyEntrys, DynamicObject defStrategyDy) {
		List<Long> bussinessFieldIds = new ArrayList<>();
		for(DynamicObject strategyEntry : strategyEntrys){
			bussinessFieldIds.add(strategyEntry.getDynamicObject("bussinessfield").getLong("id"));
		}
		String stategyType = defStrategyDy.getString("strategytype");
		DynamicObject[] strategys = StrategyServiceHelper.getStrategyByBussinessFieldAndStrategyType(bussinessFieldIds, stategyType);
		// key:业务字段id,value:根据业务字段id和策略类型查出的策略实体
		Map<Long, DynamicObject> strategyMap = new HashMap<>(strategys.length);
		for(DynamicObject strategy : strategys){
			Long bussinessFieldId = strategy.getDynamicObject("bussinessfield").getLong("id");
			strategyMap.put(bussinessFieldId, strategy);
		}
		return strategyMap;
	}

	/**
	 * 根据默认策略获取对应的业务主体
	 * @param defStrategy
	 * @param orgId
	 * @return
	 */
	private Map<String, Object> getEntryHrbuByStrategyType(DynamicObject defStrategy, Long orgId) {
		// This call passes isAllField false. The caller's null check helps only if the service
		// returns a map, since get on a null result throws.
		return getHrbuByStrategyType(defStrategy, orgId, false).get(orgId);
	}

	private Map<Long, Map<String, Object>> getHrbuByStrategyType(DynamicObject defStrategy, Long orgId, boolean isAllField) {
		List<Object> orgIds = new ArrayList<Object>(1);
		orgIds.add(orgId);
		return StrategyServiceHelper.getHrbuByStrategyType(defStrategy, orgIds, this.getBusinessObject(), isAllField);
	}

	/**
	 * 根据默认策略设置分录相关字段的值
	 * @param strategyType
	 * @param bussinessFieldId
	 * @param orgId
	 * @param strategyMap
	 * @param rowIndex
	 */
	private void setEntryFieldsValueByDefStrategy(String strategyType, Long bussinessFieldId, Long orgId, Map<Long, Map<String, Object>> strategyMap, int rowIndex) {
		IDataModel dataModel = this.getModel();

		// 标记该行继承组织由表头设置，分录继承组织变化时不再填充业务主体
		putValueFromPageCache("entryinheritedorg"+rowIndex, VALUE_TRUE);

		// 默认策略变化后，将生效日期阈值设置为当前日期
		dataModel.setValue("entryeffdt", new Date(System.currentTimeMillis()), rowIndex);
		switch (strategyType){
			case "3":
				// 默认策略为公司
				dataModel.setValue("entryhrbu", null, rowIndex);
				dataModel.setValue("entryinheritedorg", orgId, rowIndex);
				dataModel.setValue("entrysourceorg", orgId, rowIndex);
				break;
			case "5":
				// 默认策略是自定义,人力主体和继承组织置空
				dataModel.setValue("entryhrbu", null, rowIndex);
				dataModel.setValue("entryinheritedorg", null, rowIndex);
				// 清除该行继承组织的手动设置标记
				putValueFromPageCache("entryinheritedorg"+bussinessFieldId+rowIndex, VALUE_FALSE);
				break;
			case "4":
				// 默认策略是个人,人力主体和继承组织都是表头组织
				dataModel.setValue("entryhrbu", orgId, rowIndex);
				dataModel.setValue("entryinheritedorg", orgId, rowIndex);
				dataModel.setValue("entrysourceorg", orgId, rowIndex);
				break;
			default:
				// 以上都是快捷策略(公司,个人策略)，下方方法是插件自定义策略
				if(strategyMap==null){
					return;
				}
				Map<String, Object> strategyEntryMap = strategyMap.get(orgId);
				if(strategyEntryMap != null){
					dataModel.setValue("entryhrbu", strategyEntryMap.get(bussinessFieldId+"hrbu"), rowIndex);
					dataModel.setValue("entryinheritedorg", strategyEntryMap.get(bussinessFieldId+"inheritedorg"), rowIndex);
					dataModel.setValue("entrysourceorg", strategyEntryMap.get(bussinessFieldId+"sourceorg"), rowIndex);
				}else {
					dataModel.setValue("entryhrbu", null, rowIndex);
					dataModel.setValue("entryinheritedorg", null, rowIndex);
				}
				break;
		}
	}

	/**
	 * 根据表头默认策略设置分录字段是否可用
	 * @param defStrategy
	 * @param entryRowIndex
	 */
	private void setEntryFieldsEnableByDefStrategy(String defStrategy, int entryRowIndex) {
		this.getView().setEnable(false, entryRowIndex,  "entryhrbu");
		this.getView().setEnable(false, entryRowIndex,  "entryinheritedorg");
		// 表头策略为个性化，则继承组织可以修改
		if(HRStringUtils.equals(defStrategy, "5")){
			this.getView().setEnable(true, entryRowIndex,  "entryinheritedorg");
		}else if(HRStringUtils.equals(defStrategy, "3")){
			// 表头策略为公司，则业务主体可以修改
			this.getView().setEnable(true, entryRowIndex,  "entryhrbu");
		}
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		switch (name){
			case "bussinessfield":
				doBeforeBusinessFieldSelect(evt);
				break;
			case "entrydefstrategy":
				doBeforeEntryStrategySelect(evt);
				break;
			case "entryhrbu":
				ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
				showParameter.setMultiSelect(false);
				break;
			case "inheritedorg":
			case "entryinheritedorg":
				doBeforeInheritedOrgSelect(evt);
				break;
		}
	}

	/**
	 * 继承组织过滤，不能是自己
	 * @param evt
	 */
	private void doBeforeInheritedOrgSelect(BeforeF7SelectEvent evt) {
		// 表头对应的组织
		DynamicObject adminorg = (DynamicObject)this.getModel().getValue("orgteam");
		Long orgId = adminorg.getLong("id");
		// A strategy cannot inherit from its own org, so the header org is left out of the F7
		// list.
		QFilter qFilter = new QFilter("id", "!=", orgId);
		ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	private void doBeforeBusinessFieldSelect(BeforeF7SelectEvent evt) {
		QFilter qFilter = getCommonBussinessFieldFilter();
		QFilter businessFieldFilter = getBussinessFieldFilter();
		if(businessFieldFilter != null){
			qFilter.and(businessFieldFilter);
		}
		ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * 分录默认策略节点筛选
	 * @param evt
	 */
	private void doBeforeEntryStrategySelect(BeforeF7SelectEvent evt) {
		QFilter qFilter = getStrategyCommonFilter();
		QFilter entryStrategyFilter = getEntryDefStrategyFilter();
		if(entryStrategyFilter != null){
			qFilter.and(entryStrategyFilter);
		}
		// 策略类型过滤
		List<String> strategyTypes = getValueListFromPageCache("strategytype");
		if(strategyTypes != null && !strategyTypes.isEmpty()){
			qFilter.and(new QFilter("strategytype", "in", strategyTypes));
		}
		ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * 分录策略过滤
	 * @return
	 */
	protected QFilter getEntryDefStrategyFilter() {
		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObject strategyEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
		DynamicObject bussinessField = (DynamicObject)strategyEntry.get("bussinessfield");
		Object bussinessNumber = bussinessField.get("number");
		// With no business field number there is no extra filter, and only the common filter
		// applies.
		if(bussinessNumber == null){
			return null;
		}
		// 根据业务字段编码过滤
		return new QFilter("bussinessfield.number", "=", bussinessNumber);
	}

	/**
	 * 业务字段过滤
	 * @return
	 */
	protected QFilter getBussinessFieldFilter() {
		return null;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		sortEntryByBusniessField();
	}

	@Override
	public void afterBindData(EventObject e) {
		// 获取策略实体中的策略类型
		List<String> strategyTypes = getStrategyTypes();
		putValueListFromPageCache("strategytype", strategyTypes);
		// 初始化默认策略的过滤
		initDefStrategyFilter(strategyTypes);
		// 根据默认策略设置继承组织是否可编辑
		setFieldsEnableByDefStrategy();
		// 设置分录策略是否可编辑
		initEntryEnable();
		// The old-strategy cache is cleared, so the first header change after loading always opens
		// the confirm dialog.
		putValueFromPageCache("defstrategytype", null);
		initAdminorgDisplayName();
	}

	/**
	 * 根据管理组织的不同展示不同的名称
	 */
	private void initAdminorgDisplayName() {
		// An org team with no adminorgtype makes orgType null, and the next line throws.
		DynamicObject adminorg = (DynamicObject)this.getModel().getValue("orgteam");
		DynamicObject orgType = (DynamicObject)adminorg.get("adminorgtype");
		String orgTypeNumber = orgType.getString("number");

		BasedataPropEdit companyName = this.getView().getControl("companyname");
		BasedataPropEdit companyNumber = this.getView().getControl("companynumber");

		String name = ResManager.loadKDString("公司名称", "ManageStrategyEditPlugin_8", "hrmp-hbss-formplugin");
		String number = ResManager.loadKDString("公司编码", "ManageStrategyEditPlugin_9", "hrmp-hbss-formplugin");
		// Org type numbers not listed here keep the company captions.
		switch (orgTypeNumber){
			case "1010_S":
				name = ResManager.loadKDString("集团名称", "ManageStrategyEditPlugin_6", "hrmp-hbss-formplugin");
				number = ResManager.loadKDString("集团编码", "ManageStrategyEditPlugin_7", "hrmp-hbss-formplugin");
				break;
			case "1020_S":
				name = ResManager.loadKDString("公司名称", "ManageStrategyEditPlugin_8", "hrmp-hbss-formplugin");
				number = ResManager.loadKDString("公司编码", "ManageStrategyEditPlugin_9", "hrmp-hbss-formplugin");
				break;
			case "1040_S":
				name = ResManager.loadKDString("部门名称", "ManageStrategyEditPlugin_10", "hrmp-hbss-formplugin");
				number = ResManager.loadKDString("部门编码", "ManageStrategyEditPlugin_11", "hrmp-hbss-formplugin");
				break;
			case "1030_S":
				name = ResManager.loadKDString("区域名称", "ManageStrategyEditPlugin_12", "hrmp-hbss-formplugin");
				number = ResManager.loadKDString("区域编码", "ManageStrategyEditPlugin_13", "hrmp-hbss-formplugin");
				break;
			default:
				break;
		}
		companyName.setCaption(new LocaleString(name));
		companyNumber.setCaption(new LocaleString(number));
	}

	/**
	 * 策略类型约束过滤
	 * @return
	 */
	private QFilter getStrategyCommonFilter() {
		QFilter qFilter = new QFilter("bussinessfield.bussinessobject.orgtype.number", "=", this.getOrgType());
		qFilter.and("bussinessfield.bussinessobject.objecttype", "=", this.getBusinessObject());
		qFilter.and("bussinessfield.bussinessobject.teamtype.number", "=", this.getTeamTypeNumber());
		return qFilter;
	}

	protected void initDefStrategyFilter(List<String> strategyTypes) {
		QFilter qFilter = getStrategyCommonFilter();
		// 默认策略只能选择全字段
		qFilter.and("bussinessfield.isallfield", "=", Character.forDigit(1, 10));
		if(strategyTypes != null){
			qFilter.and(new QFilter("strategytype", "in", strategyTypes));
		}
		BasedataEdit defStrategy = this.getView().getControl("defstrategytype");
		defStrategy.setQFilter(qFilter);
	}

	/**
	 * 不同类型的业务字段不同
	 * @return
	 */
	protected QFilter getCommonBussinessFieldFilter() {
		QFilter qFilter = new QFilter("bussinessobject.orgtype.number", "=", this.getOrgType());
		qFilter.and("bussinessobject.objecttype", "=", this.getBusinessObject());
		qFilter.and("bussinessobject.teamtype.number", "=", this.getTeamTypeNumber());
		// 分录只能选择非全字段
		qFilter.and("isallfield", "=", 0);
		return qFilter;
	}

	/**
	 * 设置分录控制行信息
	 */
	protected void initEntryEnable() {
		DynamicObjectCollection strategyEntrys = this.getModel().getEntryEntity("entryentity");
		int rowCount = strategyEntrys.getRowCount();
		for(int i =0; i<rowCount; i++){
			String strategyentrytype = getEntryStrategyType(i);
			if(HRStringUtils.equals(strategyentrytype, "0")){
				// 分录字段不可修改
				this.getView().setEnable(false, i,  "bussinessfield");
				this.getView().setEnable(false, i,  "entryeffdt");
				this.getView().setEnable(false, i,  "entryhrbu");
				this.getView().setEnable(false, i,  "entryinheritedorg");
			}
			setEntryFieldsEnableByEntryStrategy(i);
		}
	}

	/**
	 * 分录根据业务字段进行排序
	 */
	private void sortEntryByBusniessField(){
		DynamicObjectCollection entryColl = (DynamicObjectCollection)this.getModel().getValue("entryentity");
		if(  null == entryColl || entryColl.size() ==0){
			return ;
		}
		// Rows are ordered by business type id so that the same kind of field stays together. A
		// row with no business type gives a null Long, and compareTo throws.
		entryColl.sort(new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject entryDy, DynamicObject nextEntryDy) {
				Long entryDyId = entryDy.getLong("bussinessfield.bussinesstype.id");
				Long nextEntryDyId = nextEntryDy.getLong("bussinessfield.bussinesstype.id");
				return entryDyId.compareTo(nextEntryDyId);
			}
		});
		// The sorted collection is written back so that binding uses the new order. Row indexes
		// used as cache keys follow this order.
		this.getModel().setValue("entryentity", entryColl);	
	}

	private String getDefStrategy() {
		DynamicObject strategy = (DynamicObject) (this.getModel().getDataEntity().get("defstrategytype"));
		if(strategy == null){
			// An empty string, not null, so callers can compare it and switch on it without a null
			// check.
			return "";
		}
		return strategy.getString("strategytype");
	}

	/**
	 * 获取分录策略类型
	 * @param rowIndex
	 * @return
	 */
	private String getEntryDefStrategy(int rowIndex) {
		DynamicObject strategyEntry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
		if(strategyEntry == null){
			return null;
		}
		DynamicObject strategy = strategyEntry.getDynamicObject("entrydefstrategy");
		if(strategy == null){
			return null;
		}
		return strategy.getString("strategytype");
	}
	/**
	 * 获取分录的定义类型
	 * @param rowIndex
	 * @return
	 */
	private String getEntryStrategyType(int rowIndex) {
		DynamicObject strategyEntry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
		if(strategyEntry == null){
			return null;
		}
		return strategyEntry.getString("strategyentrytype");
	}
	/**
	 * 根据分录策略设置分录相关字段是否可用
	 * @param entryRowIndex
	 */
	protected void setEntryFieldsEnableByEntryStrategy(int entryRowIndex) {
		String entryDefstrategy = this.getEntryDefStrategy(entryRowIndex);
		// Both fields are disabled first, so only the branch that matches the type turns one back
		// on. Other types leave both locked.
		this.getView().setEnable(false, entryRowIndex,  "entryhrbu");
		this.getView().setEnable(false, entryRowIndex,  "entryinheritedorg");

		if(HRStringUtils.equals(entryDefstrategy, "3")){
			// 分录策略为公司，则业务主体可以编辑，继承组织不可编辑
			this.getView().setEnable(true, entryRowIndex,  "entryhrbu");
			this.getView().setEnable(false, entryRowIndex,  "entryinheritedorg");
		}else if(HRStringUtils.equals(entryDefstrategy, "5")){
			// 分录策略为自定义，则继承组织可以编辑，业务主体不可编辑
			this.getView().setEnable(false, entryRowIndex,  "entryhrbu");
			this.getView().setEnable(true, entryRowIndex,  "entryinheritedorg");
		}
	}

	/**
	 * 根据表头默认策略设置继承组织是否可编辑
	 */
	protected void setFieldsEnableByDefStrategy() {
		String strategyType = getDefStrategy();
		this.getView().setEnable(false,  "inheritedorg");
		// 策略为自定义时，可以修改
		if(HRStringUtils.equals(strategyType, "5")){
			// 自定义时继承组织可以编辑
			this.getView().setEnable(true,  "inheritedorg");

		}
	}

	/**
	 * 获取策略类型，当前策略类型可以选择的性质不同的策略类型也不同,子类公共
	 * @return
	 */
	protected List<String> getStrategyTypes() {
		return new ArrayList<>();
	}

	/**
	 * 组织类型，子类复写
	 * @return
	 */
	protected String getOrgType() {
		// 1010_S 集团
		return "1010_S";
	}

	/**
	 * 业务类型，子类复写
	 * @return
	 */
	protected String getBusinessObject() {
		return "2";
	}

	/**
	 * 团队类型编号，子类复写
	 * @return
	 */
	protected String getTeamTypeNumber() {
		return "1010_S";
	}

	/**
	 * list缓存到页面缓存
	 * @param key
	 * @param value
	 */
	private void putValueListFromPageCache(String key, List<String> value ){
		putValueFromPageCache(key, SerializationUtils.toJsonString(value));
	}

	/**
	 * 获取页面缓存中的数据
	 * @param key
	 * @return
	 */
	private List<String> getValueListFromPageCache(String key){
		String value = getValueFromPageCache(key);
		List<String> results = null;
		if(value != null) {
			results = (List<String>) SerializationUtils.fromJsonString(value, List.class);
		}
		// A missing or unreadable cache entry gives an empty list, never null.
		if(results == null){
			results = new ArrayList<String>();
		}
		return results;
	}

	private void putValueFromPageCache(String key, String value ){
		// Each cache key is scoped to the page id passed as a custom parameter, so the flags are
		// shared with any plugin that reads the same page cache.
		String pageId = (String)this.getView().getFormShowParameter().getCustomParam(CURRENT_PAGE_ID);
		PageCache pageCache = new PageCache(pageId);
		pageCache.put(key, value);
	}

	private String getValueFromPageCache(String key){
		String pageId = (String)this.getView().getFormShowParameter().getCustomParam(CURRENT_PAGE_ID);
		PageCache pageCache = new PageCache(pageId);
		return pageCache.get(key);
	}
}
