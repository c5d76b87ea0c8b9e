/*
 * Static helpers for permission pages, most of which read metadata tables through the meta
 * database route with plain SQL. getAllExtAppIds calls getAllExtAppId once per application, and
 * getExtAppAndOrgnlAppRel gives the reverse lookup from any application to its master. The other
 * methods stand alone: form names in the request language, rewriting list menus in place, loading
 * industries, closing a client page and writing log lines.
 */
package kd.hr.hbss.common.constants.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 权限页面的公共方法：扩展应用与原应用、表单运行时名称、菜单表单、行业、关闭页面、操作日志
 */
public class PermFormCommonUtil {

    private static final Log LOGGER = LogFactory.getLog(PermFormCommonUtil.class);

    /**
     * 行业
     */
    private static final String INDUSTRY = "bos_devp_industry";

    /**
     * 列表表单：真正的表单编码在菜单参数billFormId中
     */
    private static final String LIST_FORM = "bos_list";

    /**
     * 直接关闭客户端页面的指令
     */
    private static final String CLOSE_WINDOW = "closeWindow";

    private PermFormCommonUtil() {
    }

    /**
     * 应用的全部扩展应用id（扩展应用的主应用为该应用）
     */
    public static List<String> getAllExtAppId(String appId) {
        // Ordering by fid keeps the result stable between calls; an app with no extensions yields
        // an empty list.
        return HRDBUtil.query(DBRoute.meta, "SELECT fid FROM t_meta_bizapp WHERE fmasterid = ? ORDER BY fid",
                new Object[]{appId}, rs -> {
                List<String> extAppIds = new ArrayList<>(16);
                while (rs.next()) {
                    extAppIds.add(rs.getString(1));
                }
                return extAppIds;
            });
    }

    /**
     * 多个应用各自的扩展应用id
     */
    public static Map<String, List<String>> getAllExtAppIds(List<String> appIds) {
        // LinkedHashMap keeps the input order. A repeated appId is queried again but keeps a
        // single key at its first position, and null input gives an empty map.
        Map<String, List<String>> extAppIds = new LinkedHashMap<>(16);
        if (appIds == null) {
            return extAppIds;
        }
        // Each app costs one database query.
        for (String appId : new ArrayList<>(appIds)) {
            extAppIds.put(appId, getAllExtAppId(appId));
        }
        return extAppIds;
    }

    /**
     * 应用id与其原应用id的对应：扩展应用对应其主应用，普通应用对应自身
     */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        return HRDBUtil.query(DBRoute.meta, "SELECT fid, fmasterid FROM t_meta_bizapp", new Object[0], rs -> {
            Map<String, String> rel = new HashMap<>(16);
            while (rs.next()) {
                String masterId = rs.getString(2);
                // Example: row (A, M) maps A to M, and row (M, empty) maps M to itself, so both A
                // and M resolve to M.
                rel.put(rs.getString(1), HRStringUtils.isEmpty(masterId) ? rs.getString(1) : masterId);
            }
            return rel;
        });
    }

    /**
     * 表单在当前语言下的运行时名称，没有名称时为表单编码
     */
    public static String getRuntimeFormName(String formNumber) {
        // The locale parameter is the name of the request language's enum value; when that locale
        // has no translation, the join returns no row.
        String name = HRDBUtil.query(DBRoute.meta, "SELECT entdl.fname FROM t_meta_entitydesign entd"
                + " INNER JOIN t_meta_entitydesign_l entdl ON (entdl.fid = entd.fid AND entdl.flocaleid = ?)"
                + " WHERE entd.fnumber = ?", new Object[]{RequestContext.get().getLang().name(), formNumber},
            rs -> rs.next() ? rs.getString(1) : null);
        return HRStringUtils.isEmpty(name) ? formNumber : name;
    }

    /**
     * 菜单打开列表时，以列表的单据编码作为菜单的表单编码
     */
    public static void getFormNumFromMenuMeta(List<AppMenuElement> menus) {
        for (AppMenuElement menu : menus) {
            String billFormId = menu.getParam("billFormId");
            // Other menus are left untouched; the list is changed in place and nothing is
            // returned.
            if (LIST_FORM.equals(menu.getFormNumber()) && HRStringUtils.isNotEmpty(billFormId)) {
                menu.setFormNumber(billFormId);
            }
        }
    }

    /**
     * 行业id与名称
     */
    public static Map<Long, String> getAllIndustryInfo() {
        // A null filter loads all industries, reading only id and name.
        DynamicObject[] industries = new HRBaseServiceHelper(INDUSTRY).queryOriginalArray("id,name", null);
        Map<Long, String> industryMap = new HashMap<>(16);
        for (DynamicObject industry : industries) {
            // If an id repeats, its last name wins.
            industryMap.put(industry.getLong("id"), industry.getString("name"));
        }
        return industryMap;
    }

    /**
     * 直接关闭客户端页面，不再询问
     */
    public static void closeClientForm(IFormView view) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // The action is addressed by the view's page id and sent to the client with no
        // confirmation.
        proxy.addAction(CLOSE_WINDOW, view.getPageId());
    }

    /**
     * 设置模型的数据变更标识
     */
    public static void setDataChanged(IDataModel model, boolean isNeedUpdateView, boolean isChanged) {
        model.setDataChanged(isChanged);
    }

    /**
     * 记录操作日志
     */
    public static void addLog(String operation, String message, String entityNumber) {
        // Written only to the application log at info level, as "entity operation: message".
        LOGGER.info(entityNumber + " " + operation + ": " + message);
    }
}
