/*
 * Drives the edit form of a capability record. It narrows the two lookup pickers, "parent" and
 * "hrbucafunc", so that a user cannot pick a value that clashes with existing data. It also shows
 * or hides buttons and the extension panel based on the record id, the sync strategy and the
 * system-preset flag. registerListener hooks this class into both pickers, and beforeF7Select then
 * picks buildFilter or buildControlFunFilter by field name. strategyChange is shared by
 * afterBindData and propertyChanged, so the panel and default-parent rules run both on load and on
 * each strategy change.
 */
package kd.hr.hbss.formplugin.web.hrbu;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper;

/**
 * 人力业务单元能力编辑页面插件
 */
public class HRBUCAEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {
    /**
     * Both lookup fields get this same listener, so beforeF7Select can tell them apart only by the
     * field name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit hrbuExtCaFieldEdit = (BasedataEdit) getView().getControl("parent");
        hrbuExtCaFieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit hrbuCaFuncFieldEdit = (BasedataEdit) getView().getControl("hrbucafunc");
        hrbuCaFuncFieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Only a change of "syncstrategy" is handled; changes to any other field have no effect here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if(StringUtils.equals(fieldKey, "syncstrategy")){
            // 同步策略字段变更，做相应的分支处理
            strategyChange();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Any field other than "parent" is treated as "hrbucafunc", because these are the only two
        // fields registered in registerListener.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        QFilter qFilter  = null;
        if(StringUtils.equals(fieldKey, "parent")){
            // 能力上级字段
            qFilter = buildFilter();
        } else {
            qFilter = buildControlFunFilter();
        }

        // The computed filter replaces the picker's list filter; when buildFilter returns null the
        // list is shown unfiltered.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 过滤控制维度字段
     * 过滤掉视图列表上已存在的控制维度（当前记录自身的控制维度除外）
     * */
    private QFilter buildControlFunFilter() {
        // Takes the function already in use by every view, then removes the one stored in the
        // database for this record so the record can keep its own value. Example: used functions
        // {5, 7, 9} and this record saved with 7 gives id not in {5, 9}.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        long viewId = dataEntity.getLong("id");
        Set<Long> allViewControlFuncIds = HRBUExtServiceHelper.getAllViewControlFuncIds();
        HRBaseServiceHelper hrBuCaHelper = new HRBaseServiceHelper("hbss_hrbuca");
        QFilter idQFliter=new QFilter("id","in",viewId);
        DynamicObject[] hrBuCaFuncIds = hrBuCaHelper.queryOriginalArray("hrbucafunc", new QFilter[]{idQFliter});
        // When no row matches this id, nothing is removed and every used function stays excluded.
        if(hrBuCaFuncIds.length>0){
            allViewControlFuncIds.remove(hrBuCaFuncIds[0].getLong("hrbucafunc"));
        }
        QFilter notSelfFilter=new QFilter("id","not in",allViewControlFuncIds);
        return notSelfFilter;
    }
    /**
     * Keeps the user from choosing the record itself or any of its descendants as its parent,
     * since either choice would make the hierarchy loop back on itself.
     */
    private QFilter buildFilter(){
        //此处获取视图数据
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        long viewId = dataEntity.getLong("id");
        if(viewId == 0){
            // 新建的时候不用过滤
            return null;
        }
        // Excludes the record itself from the picker.
        QFilter notSelfFilter = new QFilter("id", "!=", viewId);
        // 查询当前视图的所有下级
        long oldFinalParentViewId = dataEntity.getLong("finalparent");
        DynamicObject[] childViewDys = new DynamicObject[0];
        // A finalparent of 0 marks a top-level record, and its descendants are fetched by
        // final-parent id; any other record has its descendants collected by following parent
        // links.
        if(oldFinalParentViewId == 0){
            // 如果之前最上级等于0，则说明当前视图是最上级，去查询当前视图下的所有子视图，重新设置当前视图的上级视图时，不能选择这些的下级视图id
            childViewDys = HRBUExtServiceHelper.getBosChildViewDyByFinalParentViewId(viewId);
        } else {
            // 之前最上级不等于0，则去找以当前视图为父级的所有视图
            List<DynamicObject> bosChildViewDyByParentViewId = Lists.newArrayListWithExpectedSize(16);
            // The last argument is the output: the helper fills it while walking all views down
            // from viewId.
            HRBUExtServiceHelper.getBosChildViewDyByParentViewId(HRBUExtServiceHelper.getAllViewDy(), viewId, bosChildViewDyByParentViewId);
            childViewDys = bosChildViewDyByParentViewId.toArray(new DynamicObject[bosChildViewDyByParentViewId.size()]);
        }
        // Example: record 4 with descendants 6 and 8 gives the filter id != 4 and id not in {6,
        // 8}.
        List<Long> childViewIdList = Lists.newArrayListWithExpectedSize(childViewDys.length);
        for (DynamicObject childViewDy : childViewDys) {
            // 非选择下级视图
            childViewIdList.add(childViewDy.getLong("id"));
        }
        // 非选择当前视图的下级视图
        QFilter notChildFilter = new QFilter("id", "not in", childViewIdList);
        // 合并过滤条件
        return notSelfFilter.and(notChildFilter);
    }

    /**
     * The close button starts hidden, and the visible set is then chosen by record state. An id of
     * 0 is a new record and shows only Save. A stored record shows Update and Cancel and has the
     * strategy rules applied. A system-preset record then overrides all of that: only Close is
     * shown, and the key fields are locked.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long hrBuCaId = this.getView().getModel().getDataEntity().getLong("id");
        // 关闭按钮默认隐藏
        this.getView().setVisible(false,new String[]{"btnclose"});
        if(hrBuCaId == 0){
            this.getView().setVisible(false,new String[]{"btnupdate"});
            this.getView().setVisible(true,new String[]{"btnsave"});
        } else {
            this.getView().setVisible(false,new String[]{"btnsave"});
            this.getView().setVisible(true,new String[]{"btnupdate"});
            this.getView().setVisible(true,new String[]{"btncancel"});
            // 配置内容显隐
            strategyChange();
            // This runs after strategyChange, so the preset layout wins over any button state set
            // earlier in this method.
            Boolean isSysPreset = (Boolean) this.getView().getModel().getValue("issyspreset");
            if(isSysPreset){
                // 系统预制的能力关闭按钮是显示的
                this.getView().setVisible(false,new String[]{"btnsave","btnupdate","btncancel"});
                this.getView().setVisible(true,new String[]{"btnclose"});
                // 系统预设后，锁定一些字段
                this.getView().setEnable(false,new String[]{"number","name","hrbucafunc","sync","customize","parent"});
            }
        }
    }
    /**
     * Strategy "0" shows the extension panel and fills an empty parent with a default. Strategy
     * "1" fills that default only on records that are not system-preset, then hides the panel. Any
     * other value changes nothing.
     */
    private void strategyChange() {
        String syncStrategy = (String) this.getView().getModel().getValue("syncstrategy");
        if("0".equals(syncStrategy)){
            // 显示扩展能力面板
            this.getView().setVisible(true,new String[]{"hrbuextcapanel"});
            Object parent = this.getView().getModel().getValue("parent");
            if(parent == null){
                // Setting the value here can itself raise propertyChanged, but only "syncstrategy"
                // is acted on there, so no loop occurs.
                this.getView().getModel().setValue("parent","111010");
            }

        }else if("1".equals(syncStrategy)){
            // 隐藏扩展能力面板
            Object parent = this.getView().getModel().getValue("parent");
            Boolean issyspreset = (Boolean)this.getModel().getValue("issyspreset");
            // 非系统预制数据才设置默认上级
            if(parent == null && !issyspreset){
                this.getView().getModel().setValue("parent","111010");
            }
            this.getView().setVisible(false,new String[]{"hrbuextcapanel"});
        }
    }
    /**
     * Only "doupdate" and "save" are handled. On success the parent list is refreshed, the refresh
     * action is pushed to it, and this form closes. On failure the result is shown and the form
     * stays open. A null result does nothing. The parent view must be a list view for the cast to
     * hold.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        if(HRStringUtils.equals("doupdate",formOperate.getOperateKey())|| HRStringUtils.equals("save",formOperate.getOperateKey())){
            if(e.getOperationResult() != null && e.getOperationResult().isSuccess()){
                // 更新列表页面
                IListView parentView = (IListView) getView().getParentView();
                parentView.updateView();
                getView().sendFormAction(parentView);
                this.getView().close();
            } else if(e.getOperationResult() != null && !e.getOperationResult().isSuccess()){
                // 异常业务需要展示
                this.getView().showOperationResult(e.getOperationResult());
            }
        }
    }

}
