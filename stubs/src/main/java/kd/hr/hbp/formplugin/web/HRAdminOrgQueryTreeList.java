// Stand-in for the HR base platform's admin-org query tree list plug-in: the admin-org tree with the filter dialog's choices (departments, disabled, not in use).
package kd.hr.hbp.formplugin.web;

import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;

public class HRAdminOrgQueryTreeList extends HRAdminOrgTreeList {
    private static final String KEY_SHOW_DEPT = "chkshowdept";
    private static final String KEY_SHOW_DISABLE = "chkshowdisable";
    private static final String KEY_SHOW_UNUSING = "chkshowunusing";

    /** Departments show unless the filter dialog turned them off. */
    public boolean isShowDepartment() {
        String cached = getPageCache().get(KEY_SHOW_DEPT);
        return cached == null || Boolean.parseBoolean(cached);
    }

    /** Disabled orgs show when the form's parameter "chkshowdisable" says so. */
    public boolean isShowDisable() {
        Object param = getView().getFormShowParameter().getCustomParam(KEY_SHOW_DISABLE);
        return param != null && Boolean.parseBoolean(param.toString());
    }

    /** Orgs not in use show when the filter dialog turned them on. */
    @Override
    public boolean isShowUnUsing() {
        return Boolean.parseBoolean(getPageCache().get(KEY_SHOW_UNUSING));
    }

    /**
     * The filter dialog returns its choices: they are kept (departments and disabled by the parent class), and the
     * tree and the list are read again.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (!"treefilteroperation".equals(e.getActionId()) || !(e.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> choices = (Map<String, Object>)e.getReturnData();
        if (choices.containsKey(KEY_SHOW_UNUSING)) {
            getPageCache().put(KEY_SHOW_UNUSING, String.valueOf(choices.get(KEY_SHOW_UNUSING)));
        }
        if (choices.containsKey(KEY_SHOW_DISABLE)) {
            getView().getFormShowParameter().setCustomParam(KEY_SHOW_DISABLE, choices.get(KEY_SHOW_DISABLE));
        }
        treeListView.refreshTreeView();
        treeListView.refresh();
    }
}
