/*
 * Creates one history record for each organization and employee management strategy that has none
 * yet, copying header fields and entry rows from the strategy. For each strategy/history entity
 * pair, upgrade first gathers the strategy ids already referenced by history bo fields. It then
 * loads every strategy, builds history objects for the rest and saves them in one batch.
 * copySameFields copies both headers and entries, driven by the target's properties.
 */
package kd.hr.hbss.bussiness.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 管理策略历史升级：为还没有历史记录的组织、员工管理策略各生成一条历史记录（表头和分录照当前策略复制，
 * bo指向策略），使多角色管理策略的变更记录从已有策略开始。已有历史记录的策略不重复生成。
 */
public class ManageStrategyHisUpgradeHelper {

    private static final Log LOGGER = LogFactory.getLog(ManageStrategyHisUpgradeHelper.class);

    /**
     * 策略实体与其历史实体
     */
    private static final String[][] STRATEGY_HIS_ENTITIES = {
        {"hbss_orgstrategy", "hbss_orgstrategyhis"},
        {"hbss_empstrategy", "hbss_empstrategyhis"}};

    private static final String KEY_ENTRY = "entryentity";

    public ManageStrategyHisUpgradeHelper() {
    }

    /**
     * 执行升级
     */
    public void excute() {
        // Pairs run in array order, organization strategies before employee strategies, and each
        // pair is independent of the other.
        for (String[] entities : STRATEGY_HIS_ENTITIES) {
            int count = upgrade(entities[0], entities[1]);
            LOGGER.info(count + " " + entities[1] + " created");
        }
    }

    /**
     * Returns the number of history records built and saved. A second run creates nothing, because
     * every strategy then has a history whose bo holds its id.
     */
    private int upgrade(String strategyEntity, String hisEntity) {
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(hisEntity);
        Set<Long> upgraded = new HashSet<>();
        // Only the bo field is queried, which is enough to read the referenced strategy id.
        for (DynamicObject his : hisHelper.query("bo", new QFilter[0])) {
            upgraded.add(his.getLong("bo.id"));
        }
        DynamicObject[] strategies = new HRBaseServiceHelper(strategyEntity).loadDynamicObjectArray(new QFilter[0]);
        List<DynamicObject> hisList = new ArrayList<>();
        // One timestamp is shared by all records of this run and is used when a strategy has no
        // creation time.
        Date now = new Date();
        for (DynamicObject strategy : strategies) {
            long strategyId = strategy.getLong("id");
            if (upgraded.contains(strategyId)) {
                continue;
            }
            DynamicObject his = hisHelper.generateEmptyDynamicObject();
            copySameFields(strategy, his);
            his.set("bo", strategyId);
            // Example: with createtime set and modifytime null, the history gets that createtime
            // for both fields; with both null, it gets now for both.
            Date createtime = strategy.containsProperty("createtime") ? strategy.getDate("createtime") : null;
            Date modifytime = strategy.containsProperty("modifytime") ? strategy.getDate("modifytime") : null;
            his.set("createtime", createtime == null ? now : createtime);
            // This must follow the createtime assignment, since it reads back the value just set.
            his.set("modifytime", modifytime == null ? his.getDate("createtime") : modifytime);
            DynamicObjectCollection hisEntries = his.getDynamicObjectCollection(KEY_ENTRY);
            // Entry rows are added as new rows, so they keep their own ids; their fields are
            // copied the same way as the header's.
            for (DynamicObject entry : strategy.getDynamicObjectCollection(KEY_ENTRY)) {
                copySameFields(entry, hisEntries.addNew());
            }
            hisList.add(his);
        }
        // All new records of this entity are saved in a single call.
        hisHelper.save(hisList.toArray(new DynamicObject[0]));
        return hisList.size();
    }

    /**
     * 复制两个对象同名的字段（不含主键、序号和分录）
     */
    private static void copySameFields(DynamicObject source, DynamicObject target) {
        // Iterates the target type's properties, so only fields present on both objects are
        // copied, and id and seq stay those of the new target. Any other collection-valued field
        // is skipped too, not only the entry.
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || "seq".equals(name) || KEY_ENTRY.equals(name) || !source.containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            target.set(name, value);
        }
    }
}
