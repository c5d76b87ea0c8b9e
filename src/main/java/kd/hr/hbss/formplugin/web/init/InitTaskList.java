/*
 * Lists the initialization tasks assigned to the current user and shows each task's progress.
 * setFilter limits the list to enabled tasks whose ids come from getTaskIds, which reads a JSON id
 * list from the page cache or, when the cache is empty, queries T_HBSS_INITTASKUSER through
 * updateTaskIdsCache and caches the result. The refresh button, registered in registerListener,
 * forces that query again before the list reloads. packageData uses the same cached ids to compute
 * finished-item percentages, and clicking a task name opens the setup wizard with that task's id.
 */
package kd.hr.hbss.formplugin.web.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbss.common.constants.InitConstants;

import org.apache.commons.lang.StringUtils;

/**
 * 初始化待办任务
 *
 */
public class InitTaskList extends HRDataBaseList {


    private static final String INIT_TASK_NAME = "name"; //初始化任务名称
    private static final String TASK_SCHEDULE = "schedule"; //任务进度
    private static final String HBSS_INIT_WIZARD = "hbss_initwizard"; //配置向导Wizard页面
    /**
     * Page-cache key holding the assigned task ids as a JSON array of Long. It is written only by
     * updateTaskIdsCache.
     */
    private static final String TASKIDS_CACHE = "taskids_cache"; //当前用户被分派的任务Ids
    private static final String REFRESH_BUTTON = "tblrefresh"; //刷新按钮
    /**
     * Enable-status field; setFilter keeps only rows whose value is "1".
     */
    private static final String INIT_TASK_ENABLE = "enable"; //启用状态

    @Override
    public void registerListener(EventObject e) {
        // Registers the refresh item so that beforeItemClick is raised for it; without this the
        // cache would never be rebuilt on refresh.
        super.registerListener(e);
        //添加按钮监听事件
        addItemClickListeners(REFRESH_BUTTON);
    }

    /**
     * Calls super.beforeItemClick so the base class handles the before-click event before the
     * cache is rebuilt here.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        //更新被分派任务IDs缓存至Cache
        if (StringUtils.equals(REFRESH_BUTTON, evt.getItemKey())) updateTaskIdsCache();
    }

    /**
     * Adds a filter of the form id in (assigned ids) and enable = "1" to whatever filter the base
     * list builds.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //获取当前用户被分派的任务Ids
        List<Long> taskIds = getTaskIds();
        //构建按任务Id过滤条件
        QFilter empFilter = new QFilter("id", "in", taskIds);
        //构建启用状态过滤条件
        empFilter.and(new QFilter(INIT_TASK_ENABLE, "=", "1"));
        //添加过滤条件
        e.addCustomQFilter(empFilter);
    }


    /**
     * 获取缓存中的任务id集合，如果没cache，则查询用户中间表
     *
     * @return List<Long> taskIdsList
     */
    private List<Long> getTaskIds() {
        //定义一个指定长度为16默认容量的数组集合
        List<Long> taskIdsList = Lists.newArrayListWithExpectedSize(16);
        // An absent or empty cache value sends the call to the database query, which also fills
        // the cache for later calls.
        String taskIdsCache = this.getPageCache().get(TASKIDS_CACHE);
        if (!HRStringUtils.isEmpty(taskIdsCache)) {
            taskIdsList = SerializationUtils.fromJsonStringToList(taskIdsCache, Long.class);
        } else {
            //无缓存，查询用户中间表
            taskIdsList = updateTaskIdsCache();
        }
        return taskIdsList;
    }

    /**
     * 根据用户Id获取其对应被分派的任务Ids，并将IDs集合存放至Cache
     *
     * @return List<Long> taskIdsList，返回IDs集合
     */
    private List<Long> updateTaskIdsCache() {
        //定义一个指定长度为16默认容量的数组集合
        List<Long> taskIdsList = Lists.newArrayListWithExpectedSize(16);
        //获取当前用户Id
        Long[] curUserId = {Long.valueOf(RequestContext.get().getUserId())};
        //根据用户Id获取其对应被分派的任务Ids
        String selectSql = "SELECT FID FROM T_HBSS_INITTASKUSER WHERE FBASEDATAID = ?";
        // The single-element array binds the current user's id to the one "?" placeholder; the
        // result is every FID whose FBASEDATAID equals that user.
        taskIdsList = HRDBUtil.query(new DBRoute("HBSS"), selectSql, curUserId, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> resultList = Lists.newArrayListWithExpectedSize(16);
                while (rs.next()) {
                    // One Long per row; a user with no rows gets an empty list, which is still
                    // cached.
                    resultList.add(rs.getLong("FID"));
                }
                return resultList;
            }
        });
        //缓存至Cache
        this.getPageCache().put(TASKIDS_CACHE, SerializationUtils.toJsonString(taskIdsList));
        return taskIdsList;
    }

    /**
     * 超链接点击事件，初始化任务标题，启动配置初始化任务向导
     *
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //获取超链接的列标识
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        //列标识为任务名称，则启动初始化向导
        if (HRStringUtils.equals(INIT_TASK_NAME, fieldName)) {
            //取消点击超链接事件
            args.setCancel(true);
            // The default hyperlink action has already been cancelled above, so only this wizard
            // form opens.
            FormShowParameter showParameter = new FormShowParameter();
            //向导页面FormId
            showParameter.setFormId(HBSS_INIT_WIZARD);
            //新开Tab页签当前窗口显示
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //页面设置可编辑
            showParameter.setStatus(OperationStatus.EDIT);
            //获取初始化任务Id,并传递至Wizard页面
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            // The primary key of the row that was clicked is passed to the wizard under the custom
            // parameter key "id".
            showParameter.setCustomParam("id", billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            getView().showForm(showParameter);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        //任务进度组装数据
        if (HRStringUtils.equals(TASK_SCHEDULE, fieldKey)) {
            // Each schedule cell runs the progress query over all cached task ids and then takes
            // this row's id from the map.
            HashMap<Long, BigDecimal> result = getTaskSchedule(getTaskIds());
            // A task with no items has no row in the map and shows 0. The value is a percentage
            // such as 33.33, so it prints as "33.33%".
            e.setFormatValue(result.getOrDefault(e.getRowData().get("id"), BigDecimal.ZERO).toString() + "%");
        }
    }

    /**
     * 根据初始化任务Id集合,获取任务进度集合
     *
     * @param taskIds 初始化任务Id集合
     * @return 任务进度
     */
    private HashMap<Long, BigDecimal> getTaskSchedule(List<Long> taskIds) {
        //查询任务进度
        String selectSql = "SELECT TASKA.FID,COUNT(TASKB.FFINISHSTATUS) AS SCHEDULEFINISH,COUNT(TASKA.FID) AS TASKSCHEDULE FROM T_HBSS_INITTASKITEM TASKA "
                + "LEFT JOIN T_HBSS_INITTASKITEM TASKB ON TASKB.FENTRYID=TASKA.FENTRYID AND TASKB.FFINISHSTATUS='C' "
                + "WHERE TASKA.FID IN (" + StringUtils.join(Collections.nCopies(taskIds.size(), "?"), ",") + ") GROUP BY TASKA.FID ";
        // The placeholder count is built from taskIds.size(), so taskIds.toArray() fills every "?"
        // in order.
        return HRDBUtil.query(InitConstants.DB_ROUTE_HBSS, selectSql, taskIds.toArray(), new ResultSetHandler<HashMap<Long, BigDecimal>>() {
            @Override
            public HashMap<Long, BigDecimal> handle(ResultSet rs) throws Exception {
                HashMap<Long, BigDecimal> resultMap = Maps.newHashMapWithExpectedSize(16);
                while (rs.next()) {
                    // Percent = finished joined rows × 100 ÷ all item rows of the task, rounded
                    // HALF_UP to two places; for example, 1 finished out of 3 gives 100/3 = 33.33.
                    resultMap.put(rs.getLong("FID"),
                            rs.getBigDecimal("SCHEDULEFINISH").multiply(new BigDecimal("100")).divide(rs.getBigDecimal("TASKSCHEDULE"), 2, RoundingMode.HALF_UP));
                }
                return resultMap;
            }
        });
    }

}
