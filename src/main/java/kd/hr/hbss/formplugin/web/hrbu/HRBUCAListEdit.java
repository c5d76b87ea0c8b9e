/*
 * Drives the list of capability records. It adds a hyperlinked "详情" column, takes its rows from
 * HRBUCAListDataProvider, hides the record numbered "11", and blocks enable and disable on
 * system-preset records. The detail view list opens in a new main tab either from a hyperlink
 * click or from the "donothing" operation. Both paths pass the focused row's key as "HRBUCAId" and
 * the row name as "caption".
 */
package kd.hr.hbss.formplugin.web.hrbu;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hbss.formplugin.web.provider.HRBUCAListDataProvider;

public class HRBUCAListEdit extends HRDataBaseList implements ItemClickListener {
    /**
     * The added column is inserted at sequence 1 and is not bound to a stored field; because it is
     * a hyperlink, clicking it leads into billListHyperLinkClick.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        args.getListColumns();
        // 新增维度按钮，提供查看维度列表
        args.getListColumns().add(createListColumn("dybutton", ResManager.loadKDString("详情", "HRBUCAListEdit_0", "hrmp-hbss-formplugin", new Object[0]), 1));
    }
    /**
     * One key serves as the column key, list field key and field name, so a hyperlink click on
     * this column reports "dybutton" as its field name.
     */
    private ListColumn createListColumn( String key,String caption, int colIndex) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey( key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setVisible(11);
        col.setHyperlink(true);
        return col;
    }

    /**
     * Rows are produced by HRBUCAListDataProvider in place of the platform's default provider.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 自定义填充数据
        args.setListDataProvider(new HRBUCAListDataProvider());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 点击超链接，进入维度详情页面
        if(StringUtils.equals("dybutton", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the platform's default handling of the click, so only the detail
            // list below opens.
            args.setCancel(true);
            // 获取当前页面
            IListView listView = (IListView) this.getView();
            // 获取当前焦点行主键
            Object HRBUCAId = listView.getFocusRowPkId();
            // 调转到详情列表展示
            ListShowParameter HRBUCAViewList = new ListShowParameter();
            // 设置页面参数
            HRBUCAViewList.setCustomParam("HRBUCAId", HRBUCAId);
            // 指定列表页面
            HRBUCAViewList.setBillFormId("hbss_hrbuviewlist");
            // 使用树形列表模板
            HRBUCAViewList.setFormId("bos_templatetreelist");
            // 设置页面在主页新页签打开
            HRBUCAViewList.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The row name becomes both the tab caption and the "caption" parameter read by the
            // detail list.
            String caption = listView.getCurrentSelectedRowInfo().getName();
            HRBUCAViewList.setCaption(caption);
            HRBUCAViewList.setCustomParam("caption", caption);
            // 显示页面
            this.getView().showForm(HRBUCAViewList);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Every query of this list excludes the record whose number is "11", in addition to the
        // filters set by the base class.
        QFilter qFilter = new QFilter("number", "!=", "11");
        e.getQFilters().add(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // 对于能力数据的禁用/启用限制
        FormOperate formOperate = (FormOperate) e.getSource();
        // For enable and disable, each selected row is loaded by its key. The first system-preset
        // row cancels the whole operation and names that row, so no row is changed. Example:
        // selecting A (normal) and B (preset) cancels the operation with B's name shown.
        switch (formOperate.getOperateKey()) {
            case "dodisable":
            case "doenable":
                // 系统预制的维度不允许禁用、启用
                // 获取被选中的数据（多选）
                ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
                for (ListSelectedRow row : selectedRows) {
                    Object primaryKeyValue = row.getPrimaryKeyValue();
                    // The key is turned into a long through its string form.
                    DynamicObject hrBuCaDy = HRBUExtServiceHelper.getHrBuCaDyById(Long.parseLong(primaryKeyValue + ""));
                    if(hrBuCaDy.getBoolean("issyspreset")){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("[%s]为系统预制数据，不允许禁用/启动", "HRBUCAListEdit_1", "hrmp-hbss-formplugin", new Object[0]),hrBuCaDy.getString("name")));
                        e.setCancel(true);
                        return;
                    }
                }
                break;
            // "donothing" opens the same detail list as the hyperlink, for the focused row.
            case "donothing":
                // 获取当前页面
                IListView listView = (IListView) this.getView();
                // With no focused row there is no detail list to open.
                if (listView.getCurrentSelectedRowInfo() == null) {
                    break;
                }
                // 获取当前焦点行主键
                Object HRBUCAId = listView.getFocusRowPkId();
                // 调转到详情列表展示
                ListShowParameter HRBUCAViewList = new ListShowParameter();
                // 设置页面参数
                HRBUCAViewList.setCustomParam("HRBUCAId", HRBUCAId);
                // 指定列表页面
                HRBUCAViewList.setBillFormId("hbss_hrbuviewlist");
                // 使用树形列表模板
                HRBUCAViewList.setFormId("bos_templatetreelist");
                // 设置页面在主页新页签打开
                HRBUCAViewList.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                String caption = listView.getCurrentSelectedRowInfo().getName();
                HRBUCAViewList.setCaption(caption);
                HRBUCAViewList.setCustomParam("caption", caption);
                // 显示页面
                this.getView().showForm(HRBUCAViewList);
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes the "bar_dy" toolbar to item clicks.
        this.addClickListeners("bar_dy");
    }
}
