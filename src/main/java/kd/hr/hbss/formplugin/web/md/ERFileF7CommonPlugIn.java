/*
 * Replaces the standard picker on the person field with a modal person tree list, limited to the
 * form's org, and writes the chosen person back into the bill. registerListener hooks
 * beforeF7Select, which always cancels the default picker. It then opens the list if an org is
 * set, or shows an error if not. openPersonList builds the filter: primary relation, status 1, the
 * org and its child orgs, plus setOtherFilter's per-bill person limit. It also tags the close
 * callback, and closedCallBack routes only that tag to processReturnData. setOtherFilter and
 * processReturnData are protected, so subclasses can change the filter or the write-back.
 */
package kd.hr.hbss.formplugin.web.md;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HREntityTreeNodeServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @desc 人事业务对象f7列表加入人员统一框架,直接调用人员统一界面
 */
public class ERFileF7CommonPlugIn extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final String ISPRIMARY = "isprimary";
    //人员选择界面的回调标识
    private static final String DEPEMPTREELISTF7 = "hbss_depemptreelistf7";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit evt = (BasedataEdit)this.getView().getControl("person");
        // The form must have a base data control keyed person, because the cast assumes one.
        evt.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Cancelling on every call means the platform's own list never opens; the custom list or
        // the error takes its place.
        evt.setCancel(true);
        IDataModel dataModel = this.getModel();
        //打开人员列表要先选择人事业务单元，需要校验此时人事业务单元数据是否为空
        DynamicObject org = (DynamicObject)dataModel.getValue("org");
        if (org != null) {
            //打开人员列表
            this.openPersonList(org);
        } else {
            //选择人事业务单元
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择人事业务单元", "ERFileF7CommonPlugIn_0", "hrmp-hbss-formplugin", new Object[0]));
        }

    }

    /**
     * 打开人员列表
     * @param org
     */
    private void openPersonList(DynamicObject org) {
        Long orgId = org.getLong("id");
        ListShowParameter listShowParameter = new ListShowParameter();
        // Multi-select is set back to false before the form is shown, so the list opens
        // single-select, matching processReturnData's use of only the first row.
        listShowParameter.setMultiSelect(true);
        listShowParameter.setBillFormId("hbss_empquerylist");
        listShowParameter.setFormId("hbss_empquerytreelist");
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        //单选
        listShowParameter.setMultiSelect(false);

        //设置返回的事件
        listShowParameter.setCloseCallBack(new CloseCallBack(this, DEPEMPTREELISTF7));
        //拼接过滤条件
        QFilter qFilter = new QFilter("hers_empposorgrel.isprimary", "=", 1);
        qFilter.and(new QFilter("status", "=", "1"));
        //获取人事业务单元及子节点
        List<Long> queryAdminOrgList = HREntityTreeNodeServiceHelper.queryAdminOrgChildrenNodes(orgId);
        queryAdminOrgList.add(orgId);
        qFilter.and("org", "in", queryAdminOrgList);
        //附加其他过滤条件
        setOtherFilter(qFilter);
        // The filter is set only after setOtherFilter, so any conditions added there reach the
        // list.
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        this.getView().showForm(listShowParameter);
    }


    /**
     * 按单据类型，用页面缓存中的人员数据追加过滤条件
     */
    protected void setOtherFilter(QFilter qFilter) {
        String entityId = this.getView().getEntityId();
        switch (entityId) {
            //合同变更
            case "hlcs_contractmodbill":
            case "hlcs_contractmodsinbill":
                //延期
            case "hlcs_renewsinglebill":
                //终止合同
            case "hlcs_termconsinglebill":
                //解除合同
            case "hlcs_dissconsinglebill":
                // For the listed bill types, the page cache entry keyed by this page id is read as
                // a JSON list of person ids; if it is empty or absent, the filter is left
                // unchanged.
                String personStr = this.getPageCache().get(this.getView().getPageId());
                if (!HRStringUtils.isEmpty(personStr)) {
                    List<String> personList = (List)SerializationUtils.fromJsonString(personStr, List.class);
                    qFilter.and(new QFilter("person.id", "in", personList));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        String actionId = e.getActionId();
        IDataModel model = this.getModel();
        // Other callback ids are left to super.closedCallBack.
        if (DEPEMPTREELISTF7.equals(actionId)) {
            Object returnData = e.getReturnData();
            processReturnData(returnData);
        }
    }

    /**
     * 处理返回结果
     * @param returnData
     */
    protected void processReturnData(Object returnData) {
        if (returnData == null) {
            return;
        } else if (returnData instanceof ListSelectedRowCollection) {
            return;
        } else {
            //一般返回数据的格式都是list，因此需要强转一下
            List<Map<String, Object>> personList = (List<Map<String, Object>>)returnData;
            if (personList.size() < 1) {
                return;
            }
            EntityType depType;
            depType = EntityMetadataCache.getDataEntityType("hbss_person");
            IDataModel dataModel = this.getModel();
            //取第一行数据
            Map<String, Object> personMap = personList.get(0);
            DynamicObject personObj;
            //单据实体数据
            DynamicObject dy = dataModel.getDataEntity();
            //存在字段,设置值
            //人事业务单元
            if (this.existProperty(dy, "hrbu")) {
                dataModel.setValue("hrbu", personMap.get("org"));
            }

            if (this.existProperty(dy, "affiliateadminorg")) {
                dataModel.setValue("affiliateadminorg", personMap.get("affiliateadminorg"));
            }
            if (this.existProperty(dy, "empgroup")) {
                dataModel.setValue("empgroup", personMap.get("empgroup"));
            }

            // Builds an hbss_person object holding only id, name and number, taken from the
            // person, personName and personNumber keys.
            personObj = new DynamicObject(depType);
            personObj.set("id", personMap.get("person"));
            personObj.set("name", personMap.get("personName"));
            personObj.set("number", personMap.get("personNumber"));
            if (dataModel.getProperty("person") != null) {
                // 单据存在人员字段时回填人员
                dataModel.setValue("person", personObj);
            }
        }

    }

    /**
     * 判断实体是否包含指定属性
     */
    private boolean existProperty(DynamicObject obj, String key) {
        boolean existProperty = false;
        // Each level is checked for null, so a missing entity, type or property map yields false.
        if (obj != null && obj.getDataEntityType() != null && obj.getDataEntityType().getProperties() != null) {
            existProperty = obj.getDataEntityType().getProperties().containsKey(key);
        }
        return existProperty;
    }

}
