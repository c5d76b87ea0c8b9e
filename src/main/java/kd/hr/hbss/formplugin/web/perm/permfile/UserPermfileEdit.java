/*
 * Edit form for a user permission file. Before binding, an existing file gets its group and
 * membership id from hbss_permfilegrpmember, while a new file takes its group from the "groupId"
 * parameter. Choosing a user fills the user name, and both paths fill department and position from
 * that user's main job in bos_user. On close it tells a parent list whether to reload through an
 * isNeedRefresh flag.
 */
package kd.hr.hbss.formplugin.web.perm.permfile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class UserPermfileEdit extends HRDataBaseEdit {

    private static final String PERMFILEGRP = "permfilegrp";
    private static final String POSITION = "position";
    private static final String IS_NEED_REFRESH = "isNeedRefresh";

    /**
     * 界面关闭时调用
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        /*
         * 通知列表页面是否需要刷新
         */
        Map<String, String> returnData = new HashMap<>(16);
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView iFormView = this.getView().getViewNoPlugin(parentPageId);
        // Only a list parent receives the flag; any other parent gets an empty map.
        if (iFormView instanceof IListView) {
            IPageCache pageCache = (IPageCache) iFormView.getService(IPageCache.class);
            // Only the cached value "1" means the list data changed; any other value, including
            // none, sends "false".
            if ("1".equals(pageCache.get("listdatachanged"))) {
                returnData.put(IS_NEED_REFRESH, "true");
            } else {
                returnData.put(IS_NEED_REFRESH, "false");
            }
        }
        this.getView().returnDataToParent(returnData);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject permfile = (DynamicObject) getModel().getDataEntity();
        // An id of 0 marks a record not yet saved, which has no membership to look up.
        if (Objects.nonNull(permfile) && 0L != permfile.getLong("id")) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_permfilegrpmember");
            QFilter qfilter = new QFilter("permfile", "=", permfile.getLong("id"));
            // One row is expected, because the group tree save deletes a file's old memberships
            // before adding a new one.
            DynamicObject permfileMember =
                    helper.queryOne("id,permfile,permfilegrp", new QFilter[] {qfilter});
            if (Objects.nonNull(permfileMember)
                    && Objects.nonNull(permfileMember.get(PERMFILEGRP))) {
                getModel().setValue(PERMFILEGRP, permfileMember.get("permfilegrp.id"));
                getModel().setValue("permfilegrpmember", permfileMember.getLong("id"));
                // Clears the modified mark so the values loaded here do not count as user edits.
                getModel().setDataChanged(false);
            }
            // Department and position are refreshed even when the file has no group.
            setDepartmentInfo(permfile.getLong("user.id"));
        } else {
            Object groupId = this.getView().getFormShowParameter().getCustomParam("groupId");
            getModel().setValue(PERMFILEGRP, groupId);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if (HRStringUtils.equals("user", fieldKey)) {
            DynamicObject user = getModel().getDataEntity().getDynamicObject("user");
            if (user != null) {
                getModel().setValue("username", user.getString("name"));
                setDepartmentInfo(user.getLong("id"));
            }
        }
    }

    /*
     * 系统用户带出部门、岗位信息
     */
    private void setDepartmentInfo(Long userId) {
        // The ispartjob filter does not trim the loaded entry rows, so the loop below skips
        // part-time rows itself.
        QFilter[] filters = {new QFilter("entryentity.ispartjob", "=", Boolean.FALSE),
                new QFilter("id", "=", userId)};
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_user");
        String fields = "id, entryentity,entryentity.dpt,entryentity.position,entryentity.ispartjob";
        DynamicObject[] departmemts = helper.query(fields, filters);
        if (Objects.isNull(departmemts) || departmemts.length == 0) {
            return;
        }
        DynamicObjectCollection col =
                (DynamicObjectCollection) departmemts[0].get("entryentity");
        for (DynamicObject departmemt : col) {
            if (departmemt.getBoolean("ispartjob")) {
                continue;
            }
            // The first main-job row sets the department, and the loop then stops. Position is set
            // only when its localized value is not empty.
            getModel().setValue("department", departmemt.get("dpt.id"));
            OrmLocaleValue coll =
                    (OrmLocaleValue) departmemt.get("position");
            if (coll.size() > 0) {
                getModel().setValue(POSITION, departmemt.get("position"));
            }
            break;
        }
    }
}
