/*
 * Form plugin for the related-page settings edit page. On save it upper-cases the number and
 * cancels the save when the filter condition does not parse as a QFilter or the page type does not
 * fit the chosen page info's model type. When the ISV id matches, it also marks the record as
 * system preset. After a save it drops the factory's cached settings for the record's entity type.
 * While editing, choosing page info fills in the page type, and the filter condition field stays
 * visible only for page type "2" (list); whenever the field is hidden, it is also cleared.
 */
package kd.hr.hbss.formplugin.web;

import java.util.EventObject;

import kd.bos.algo.AlgoException;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.rp.HRRelatePanelSetFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description: 相关页面设置编辑页
 */
public class RelatePanelSetEdit extends HRDataBaseEdit {
  private static final String KEY_PAGETYPE = "pagetype";
  private static final String KEY_PAGEINFO = "pageinfo";
  private static final String KEY_FILTERCONDITION = "filtercondition";
  /**
   * Page-type value meaning list; it is the only value that keeps the filter condition field
   * visible.
   */
  private static final String OPTION_LIST = "2";

  /**
   * 操作前事件
   * @param args
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    AbstractOperate operate = (AbstractOperate) args.getSource();
    String operateKey = operate.getOperateKey();
    if ("save".equals(operateKey)) {
      // 校验页面信息和页面类型
        DynamicObject dynamicObject = getModel().getDataEntity();
        if (dynamicObject == null) {
            return;
        }
        // The number is upper-cased before validation, so the "_S" suffix check below compares
        // against the normalised value; the upper-cased number stays in the model even if
        // validation then cancels.
        String number = getModel().getDataEntity().getString("number").toUpperCase();
        getModel().getDataEntity().set("number",number);
      if(!validateFilterCondition(dynamicObject)){
        getView()
            .showTipNotification(ResManager.loadKDString("过滤条件不合法！", "RelatePanelSetEdit_0",
                "hrmp-hbp-formplugin", new Object[0]));
        // The filter condition is checked before the page type, so when both are invalid only the
        // filter problem is reported.
        args.setCancel(true);
        return;
      }
        if (!validatePageType(dynamicObject)) {
            args.setCancel(true);
            return;
        }
        // Only when the current ISV id equals this literal is the record flagged as system preset
        // and given the "_S" suffix; for other ISVs the number is only upper-cased.
        if (!("kingdee".equals(ISVService.getISVInfo().getId()))) {
            return;
        }
        getModel().getDataEntity().set("issyspreset", "1");
        // Example: "ABC" is saved as "ABC_S", while "ABC_S" is left as is, so repeated saves do
        // not stack suffixes.
        if (!number.endsWith("_S")) {
            getModel().getDataEntity().set("number", number + "_S");
        }
    }
  }

  /**
   * 操作后事件
   * @param e
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    String operateKey = e.getOperateKey();
    if ("save".equals(operateKey)) {
        DynamicObject dynObj = (DynamicObject) getModel().getValue("entitytype");
        // Without an entity type there is no cache key, so nothing is cleared.
        if (dynObj == null || dynObj.get("id") == null) {
            return;
        }
        String relateEntityTypeId = String.valueOf(dynObj.getLong("id"));
        // The entity type id, turned into a string, is the key whose cached related-page settings
        // are dropped after the save.
        HRRelatePanelSetFactory.clearHRRelatePanelSetMap(relateEntityTypeId);
    }
  }

  @Override
  public void beforeBindData(EventObject e) {
      super.beforeBindData(e);
      String issyspreset = this.getModel().getDataEntity().getString("issyspreset");
      // The status is set before binding, so a system-preset record opens in view mode when the
      // ISV id matches the literal.
      if ("kingdee".equals(ISVService.getISVInfo().getId()) && HRStringUtils.equals(issyspreset, "1")) {
          this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
      }
  }
  /**
   * 实体初始化数据填充完毕后触发,可在此事件增加对特殊字段的控制
   * @param e
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    DynamicObject dynamicObject = getModel().getDataEntity();
    // With no data entity the filter condition is hidden, and setVisible also empties its value.
    if (dynamicObject == null) {
      setVisible(false, KEY_FILTERCONDITION);
      return;
    }

    String optionValue = dynamicObject.getString(KEY_PAGETYPE);
    // Any page type other than list hides and empties the filter condition; for list the field
    // keeps its default visibility.
    if (!HRStringUtils.equals(OPTION_LIST, optionValue)) {
      setVisible(false, KEY_FILTERCONDITION);
      return;
    }
  }

  /**
   * 实体属性值改变后触发，可在此事件中增加对相关字段的 值更新和影响。
   * @param e
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);

    String propertyName = e.getProperty().getName();
    // Only the first entry of the change set is read, and its data entity is the one checked.
    ChangeData changeData = e.getChangeSet()[0];
    DynamicObject dynamicObject = (DynamicObject) changeData.getDataEntity();
    if (dynamicObject == null) {
      return;
    }

    // 当"页面信息"发生变化时，自动选择页面类型
    if (HRStringUtils.equals(KEY_PAGEINFO, propertyName)) {
      // Example: picking page info whose model type is BillFormModel sets the page type to "1".
      autoSelectPageType(dynamicObject);
    }

    // 当"页面类型"发生变化时，如果不是列表类型则隐藏过滤条件
    if (HRStringUtils.equals(KEY_PAGETYPE, propertyName)) {
      String changeDataValue = dynamicObject.getString(KEY_PAGETYPE);
      if (HRStringUtils.equals(OPTION_LIST, changeDataValue)) {
        setVisible(true, KEY_FILTERCONDITION);
      } else {
        setVisible(false, KEY_FILTERCONDITION);
      }
    } else if (HRStringUtils.equals(KEY_FILTERCONDITION, propertyName)) {
      // Here the result is ignored: an invalid filter only shows a tip and keeps its value, and
      // the save check in beforeDoOperation rejects it later.
      validateFilterCondition(dynamicObject);
    }
  }

  /**
   * 设置控件是否可见
   * @param isShow
   * @param ctrlName
   */
  private void setVisible(boolean isShow, String ctrlName) {
    getView().setVisible(isShow, ctrlName);
    // 不可见时清空过滤条件
    if (!isShow) {
      // Hiding also clears the value, so a filter entered under the list type is not saved with
      // another page type.
      getView().getModel().setValue(KEY_FILTERCONDITION, "");
    }
  }

  /**
   * 校验过滤条件
   * @param dynamicObject
   * @return
   */
  private boolean validateFilterCondition(DynamicObject dynamicObject) {
    // An empty filter is accepted; otherwise the text is parsed with QFilter.of only to test it,
    // and the parsed filter is discarded.
    String changeDataValue = dynamicObject.getString(KEY_FILTERCONDITION);
    if (HRStringUtils.isEmpty(changeDataValue)) {
      return true;
    }
    try {
      QFilter.of(changeDataValue);
      return true;
    } catch (AlgoException algoException) {
      getView()
          .showTipNotification(ResManager.loadKDString("过滤条件不合法！", "RelatePanelSetEdit_0",
              "hrmp-hbp-formplugin", new Object[0]));
    } catch (ClassCastException classCastException) {
      getView()
              .showTipNotification(ResManager.loadKDString("过滤条件不合法！", "RelatePanelSetEdit_0",
                      "hrmp-hbp-formplugin", new Object[0]));
    } catch (Exception e) {
      throw new KDBizException(e.getMessage());
    }
    return false;
  }

  /**
   * 校验页面类型
   * @param dynamicObject
   * @return
   */
  private boolean validatePageType(DynamicObject dynamicObject) {
    String pageType = dynamicObject.getString(KEY_PAGETYPE);
    DynamicObject dynObj = (DynamicObject) dynamicObject.get(KEY_PAGEINFO);
    // Missing page info, or an empty page type or model type, returns false without a tip, so the
    // save is cancelled with no message.
    if (dynObj == null) {
      return false;
    }
    String pageInfoType = dynObj.getString("modeltype");
    boolean isVail = true;
    if (HRStringUtils.isEmpty(pageType) || HRStringUtils.isEmpty(pageInfoType)) {
      return false;
    }

    IFormView view = getView();
    // The page type is tested with contains, so a value passes if it includes the required digit.
    // For example, QueryListModel needs "2"; otherwise a tip is shown and false is returned.
    switch (pageInfoType) {
    /**单据**/
    case "BillFormModel":
      if (!pageType.contains("1")) {
        view.showTipNotification(
            ResManager.loadKDString("页面信息为单据，页面类型请选择【表单】！",
                "RelatePanelSetEdit_1", "hrmp-hbp-formplugin", new Object[0]));
        isVail = false;
      }
      break;

    /**基础资料**/
    case "BaseFormModel":
      isVail = showBaseFormModel(pageType, isVail, view);
      break;
      
    /**查询列表**/
    case "QueryListModel":
      if (!pageType.contains("2")) {
        view.showTipNotification(ResManager
            .loadKDString("页面信息为查询列表，页面类型请选择【列表】！", "RelatePanelSetEdit_3",
                "hrmp-hbp-formplugin", new Object[0]));
        isVail = false;
      }
      break;

    /**动态表单**/
    case "DynamicFormModel":
      if (!pageType.contains("3")) {
        view.showTipNotification(
            ResManager.loadKDString("页面信息为动态表单，页面类型请选择【动态表单】！",
                "RelatePanelSetEdit_4", "hrmp-hbp-formplugin", new Object[0]));
        isVail = false;
      }
      break;
    // Any model type not listed above is rejected.
    default:
      view.showTipNotification(
          ResManager.loadKDString("暂不支持该类型的页面信息！", "RelatePanelSetEdit_5",
              "hrmp-hbp-formplugin", new Object[0]));
      isVail = false;
      break;
    }
    return isVail;
  }

  private boolean showBaseFormModel(String pageType, boolean isVail, IFormView view) {
    // Base data accepts a page type containing "1", "2" or "4"; for example "3" shows the tip and
    // returns false, and in all other cases the incoming isVail is returned unchanged.
    if (!pageType.contains("2") && !pageType.contains("4") && !pageType.contains("1")) {
      view.showTipNotification(
          ResManager.loadKDString("页面信息为基础资料，页面类型请选择【表单】、【列表】或【卡片视图】！",
              "RelatePanelSetEdit_2", "hrmp-hbp-formplugin", new Object[0]));
      isVail = false;
    }
    return isVail;
  }

  /**
   * 当"页面信息"发生变化时，自动选择"页面类型"
   * @param dynamicObject
   */
  private void autoSelectPageType(DynamicObject dynamicObject) {
    DynamicObject dynObj = (DynamicObject) dynamicObject.get(KEY_PAGEINFO);
    if (dynObj == null) {
      return;
    }
    String pageInfoType = dynObj.getString("modeltype");
    if (HRStringUtils.isEmpty(pageInfoType)) {
      return;
    }
    IDataModel model = getView().getModel();
    // Base data and query list both map to "2" (list); unknown model types leave the page type as
    // it was.
    switch (pageInfoType) {
    /**单据**/
    case "BillFormModel":
      model.setValue(KEY_PAGETYPE, "1");
      break;
    /**动态表单**/
    case "DynamicFormModel":
      model.setValue(KEY_PAGETYPE, "3");
      break;
    /**基础资料**/
    case "BaseFormModel":
      model.setValue(KEY_PAGETYPE, "2");
      break;
    /**查询列表**/
    case "QueryListModel":
      model.setValue(KEY_PAGETYPE, "2");
      break;
    default:
      break;
    }
  }
}
