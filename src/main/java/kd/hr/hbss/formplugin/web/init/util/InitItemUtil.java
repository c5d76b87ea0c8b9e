/*
 * Static helpers for the initialization step entities. Several methods read plans, step
 * dependencies and step order straight from tables through the HBSS database route, or through
 * entity queries. A further method builds the download address for an import template, and another
 * finds the task of a plan. The methods keep no state between calls.
 */
package kd.hr.hbss.formplugin.web.init.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbss.common.constants.InitConstants;

/**
 * @Description 查询初始化环节实体公用方法
 */
public class InitItemUtil {

    private static final Log LOGGER = LogFactory.getLog(InitItemUtil.class);

    /**
     * 查询环节依赖的方案，不去除无用方案
     */
    public static Set<String> queryDependPlanName(long itemId) {
        // All plan rows linked to the step are returned, whatever their enabled state. The bound
        // parameter carries the step id.
        String queryDependPlanSql = "select fname from t_hbss_initplan a left join t_hbss_initplanitem b on a.fid=b.fid where b.fitemid=?";
        Set<String> dependPlanNameSet = HRDBUtil.query(InitConstants.DB_ROUTE_HBSS
                , queryDependPlanSql, new Object[]{itemId}, new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        // A set is used so a plan linked to the step more than once appears once
                        // by name.
                        Set<String> set = Sets.newHashSetWithExpectedSize(16);
                        while (rs.next()) {
                            set.add(rs.getString(1));
                        }
                        return set;
                    }
                });
        return dependPlanNameSet;
    }

    /**
     * 查询环节依赖的已启用方案
     */
    public static Set<String> queryDependEnablePlanName(long itemId) {
        // Same query as above, narrowed to plans whose fenable column is 1.
        String queryDependPlanSql = "select fname from t_hbss_initplan a left join t_hbss_initplanitem b on a.fid=b.fid where b.fitemid=? and a.fenable=1";
        Set<String> dependPlanNameSet = HRDBUtil.query(InitConstants.DB_ROUTE_HBSS
                , queryDependPlanSql, new Object[]{itemId}, new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        Set<String> set = Sets.newHashSetWithExpectedSize(16);
                        while (rs.next()) {
                            set.add(rs.getString(1));
                        }
                        return set;
                    }
                });
        return dependPlanNameSet;
    }

    /**
     * 查询环节的依赖关系，每项为[环节id, 依赖环节id]
     */
    public static List<Long[]> queryItemDependList(Set<Long> itemIdSet) {

        // The query starts with an always-false condition so each id can be appended as " or
        // fid=...": ids 5 and 7 give "where 1!=1  or fid=5 or fid=7", and an empty set leaves only
        // the false condition, so no rows come back.
        StringBuilder dependSql = new StringBuilder("select fid,fdependitemid from t_hbss_inititemdepend where 1!=1 ");

        for (Long itemId : itemIdSet) {
            dependSql.append(" or fid=").append(itemId);
        }

        // The parameter array is empty because the ids are already written into the SQL text. Each
        // row becomes a two-element array of step id and depended-on step id.
        List<Long[]> dependSet = HRDBUtil.query(InitConstants.DB_ROUTE_HBSS
                , dependSql.toString(), new Object[]{}, new ResultSetHandler<List<Long[]>>() {
                    @Override
                    public List<Long[]> handle(ResultSet rs) throws Exception {
                        List<Long[]> result = Lists.newArrayListWithExpectedSize(16);
                        while (rs.next()) {
                            result.add(new Long[]{rs.getLong(1), rs.getLong(2)});
                        }
                        return result;
                    }
                });
        return dependSet;
    }

    /**
     * 查询环节排序集合
     */
    public static LinkedHashSet<Long> queryItemSortedIds(Set<Long> itemIdSet) {
        // Null or empty input returns an empty set without querying.
        if (itemIdSet == null || itemIdSet.size() == 0) {
            return Sets.newLinkedHashSetWithExpectedSize(0);
        }
        String orderby = "index asc";
        // The query sorts by the index field ascending, and the LinkedHashSet below keeps that
        // order; ids with no matching record are simply absent.
        DynamicObject[] itemDynoArr = new HRBaseServiceHelper("hbss_inititem")
                .query("id", new QFilter("id", "in", itemIdSet).toArray(), orderby);
        LinkedHashSet<Long> sortedItemIds = Sets.newLinkedHashSetWithExpectedSize(itemDynoArr.length);

        for (DynamicObject itemDyno : itemDynoArr) {
            sortedItemIds.add(itemDyno.getLong("id"));
        }

        return sortedItemIds;

    }

    /**
     * 构建模板下载地址
     *
     * @param templateId   模板id
     * @param serviceAppId 业务应用id
     * @param billFormId   单据标识
     */
    public static String buildTemplateDownUrl(long templateId, String serviceAppId, String billFormId) {
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
        // The file name starts with a localized prefix and then gets the template's name, or the
        // entity's display name when no template record is found for the id.
        String fileName = ResManager.loadKDString("数据模板_", "InitItemUtil_0", "hrmp-hbss-formplugin");
        if (templateData == null) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
            fileName += mainEntityType.getDisplayName();
        } else {
            fileName += templateData.get("name");
        }
        LocalDate now = LocalDate.now();
        try {
            // The date suffix is two-digit month then two-digit day, so month 7 day 4 gives
            // "_0704.xlsx". The whole name is URL-encoded as UTF-8 before it goes into the query
            // string.
            fileName = URLEncoder.encode(fileName + "_" + String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth()) + ".xlsx", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails the error is logged and the unencoded name is used in the URL.
            LOGGER.error(e);
        }
        // 获取请求地址
        String ctxPath = RequestContext.get().getClientFullContextPath();
        // A trailing slash is added only when missing, so joining with "form/export.do" never
        // doubles or drops the separator.
        ctxPath += ctxPath.endsWith("/") ? "" : "/";
        // The format fills in the template id, form id, encoded file name and app id in that
        // order.
        String urlFormat = ctxPath + "form/export.do?templateid=%d&formid=%s&plugin=&filename=%s&extenddata=&routeappid=%s&a=t";
        return String.format(urlFormat, templateId, billFormId, fileName, serviceAppId);
    }

    /**
     * 根据方案id查询任务id
     */
    public static long queryTaskIdByPlanId(long planId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_inittask");
        // The "id" field of the first task record whose planid equals the given plan id is read
        // and returned.
        DynamicObject taskObj = helper.queryOriginalOne("id",new QFilter("planid","=",planId));
        return taskObj.getLong("id");
    }
}
