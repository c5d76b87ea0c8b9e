/*
 * Maps message-center records to the publisher or subscriber they reference, so that a list can
 * fill its display columns one page at a time. It also reads publisher, action and API-field
 * records. Each public mapping method passes getRefInfo a source entity, the reference field
 * (msgpublisher or msgsubscriber) and the target fields to read. For a non-empty input, getRefInfo
 * runs at most two queries: one for the sources and their references, and one for the referenced
 * targets. It then joins the results in memory. The two API-field methods share API_FIELD_SELECT,
 * which aliases entry fields to flat column names such as apifieldkey1.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 消息中心服务：按消息、发布日志、订阅日志、订阅记录查出其消息发布方与订阅方信息，供列表按页填充显示值
 */
public class MsgCenterServiceHelper {

    /**
     * 消息记录
     */
    private static final String ENTITY_MSG_CENTER = "hbss_msgcenter";

    /**
     * 消息发布
     */
    private static final String ENTITY_MSG_PUBLISHER = "hbss_msgpublisher";

    /**
     * 消息订阅
     */
    private static final String ENTITY_MSG_SUBSCRIBER = "hbss_msgsubscriber";

    /**
     * 消息发布日志
     */
    private static final String ENTITY_PUB_LOG = "hbss_pubmsglog";

    /**
     * 消息订阅日志
     */
    private static final String ENTITY_SUB_LOG = "hbss_submgslog";

    /**
     * 消息动作
     */
    private static final String ENTITY_MSG_ACTION = "hbss_msgaction";

    /**
     * HR API定义
     */
    private static final String ENTITY_HR_API = "hbss_hrapi";

    /**
     * 已保存的API字段（全部字段分录）的查询字段
     */
    private static final String API_FIELD_SELECT = "entryfield1.queryfield11 as queryfield11,"
            + "entryfield1.apifieldkey1 as apifieldkey1,entryfield1.apifieldname1 as apifieldname1,"
            + "entryfield1.enablefield1 as enablefield1,entryfield1.isparam1 as isparam1";

    /**
     * Reference to the publisher. It is followed from every source entity except in
     * getSubInfoListBySubLogId.
     */
    private static final String FIELD_PUBLISHER = "msgpublisher";

    /**
     * Reference to the subscriber. It is read only from the subscription log.
     */
    private static final String FIELD_SUBSCRIBER = "msgsubscriber";

    private MsgCenterServiceHelper() {
    }

    /**
     * 消息id : 其发布方的云、应用名称
     *
     * @param msgIds 消息id
     * @return 消息id对应的发布方信息
     */
    public static Map<Long, DynamicObject> getPubInfoByMsgId(List<Long> msgIds) {
        // Every target field list starts with id because getRefInfo keys the loaded targets by it.
        return getRefInfo(ENTITY_MSG_CENTER, msgIds, FIELD_PUBLISHER, ENTITY_MSG_PUBLISHER,
                "id,actioncloud.name,actionapp.name");
    }

    /**
     * 发布日志id : 其发布方的云、应用、发布业务对象名称
     *
     * @param pubLogIds 发布日志id
     * @return 发布日志id对应的发布方信息
     */
    public static Map<Long, DynamicObject> getPubInfoListByPubLogId(List<Long> pubLogIds) {
        return getRefInfo(ENTITY_PUB_LOG, pubLogIds, FIELD_PUBLISHER, ENTITY_MSG_PUBLISHER,
                "id,actioncloud.name,actionapp.name,publishbd.name");
    }

    /**
     * 订阅日志id : 其发布方的编码、名称、动作类型名称
     *
     * @param subLogIds 订阅日志id
     * @return 订阅日志id对应的发布方信息
     */
    public static Map<Long, DynamicObject> getPubInfoListBySubLogId(List<Long> subLogIds) {
        // Same source as getSubInfoListBySubLogId, but this follows the publisher reference
        // instead.
        return getRefInfo(ENTITY_SUB_LOG, subLogIds, FIELD_PUBLISHER, ENTITY_MSG_PUBLISHER,
                "id,number,name,actiontype.name");
    }

    /**
     * 订阅日志id : 其订阅方的消费云、消费应用名称
     *
     * @param subLogIds 订阅日志id
     * @return 订阅日志id对应的订阅方信息
     */
    public static Map<Long, DynamicObject> getSubInfoListBySubLogId(List<Long> subLogIds) {
        return getRefInfo(ENTITY_SUB_LOG, subLogIds, FIELD_SUBSCRIBER, ENTITY_MSG_SUBSCRIBER,
                "id,consumercloud.name,consumerapp.name");
    }

    /**
     * 订阅id : 其发布方的发布人、发布业务对象、动作类型、编码、标签、使用状态、发布日期、修改时间
     *
     * @param suberIds 订阅id
     * @return 订阅id对应的发布方信息
     */
    public static Map<Long, DynamicObject> getPubInfoListBySuberId(List<Long> suberIds) {
        // The source here is the subscription record itself, not a log.
        return getRefInfo(ENTITY_MSG_SUBSCRIBER, suberIds, FIELD_PUBLISHER, ENTITY_MSG_PUBLISHER,
                "id,puber.name,publishbd.name,actiontype.name,number,msgtag,usestatus,publishdate,modifytime");
    }

    /**
     * 动作的动作类型
     *
     * @param actionId 动作id
     * @return 含actiontype.id的动作，动作不存在时为null
     */
    public static DynamicObject getActionTypeByActionId(long actionId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_MSG_ACTION);
        // Reads only id and actiontype.id, by primary key.
        return helper.queryOriginalOne("id,actiontype.id", actionId);
    }

    /**
     * 完整的消息发布（含API分录）
     *
     * @param pubId 消息发布id
     * @return 消息发布，不存在时为null
     */
    public static DynamicObject getPubDyById(Long pubId) {
        // A null id returns null without a query.
        if (pubId == null) {
            return null;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_MSG_PUBLISHER);
        return helper.queryOne(pubId);
    }

    /**
     * API定义已保存的某一实体的字段设置
     *
     * @param apiId API定义id
     * @param mainEntityName 字段所属实体
     * @param queryEntityNumber 查询实体编码
     * @return 字段设置行（queryfield11、apifieldkey1、apifieldname1、enablefield1、isparam1），未保存时为空
     */
    public static DynamicObjectCollection getAPIFieldsByEntityName(Long apiId, String mainEntityName,
            String queryEntityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_HR_API);
        // queryEntityNumber filters entryfield1.fieldmainentity and mainEntityName filters
        // entryfield1.queryfieldentity1. All three conditions must hold.
        return helper.queryOriginalCollection(API_FIELD_SELECT, new QFilter[]{new QFilter("id", "=", apiId),
            new QFilter("entryfield1.fieldmainentity", "=", queryEntityNumber),
            new QFilter("entryfield1.queryfieldentity1", "=", mainEntityName)});
    }

    /**
     * API定义已保存的全部字段设置
     *
     * @param apiId API定义id
     * @param queryEntityNumber 查询实体编码
     * @return 字段设置行，未保存时为空
     */
    public static DynamicObjectCollection getAPIFieldsById(Long apiId, String queryEntityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_HR_API);
        // Same as getAPIFieldsByEntityName but without the queryfieldentity1 condition, so field
        // settings of every entity under that query entity are returned.
        return helper.queryOriginalCollection(API_FIELD_SELECT, new QFilter[]{new QFilter("id", "=", apiId),
            new QFilter("entryfield1.fieldmainentity", "=", queryEntityNumber)});
    }

    /**
     * 按来源记录的引用字段找到目标记录，返回 来源id : 目标记录的所选字段
     */
    private static Map<Long, DynamicObject> getRefInfo(String sourceEntity, List<Long> sourceIds, String refField,
            String targetEntity, String targetFields) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // Null or empty ids return an empty map without any query.
        if (sourceIds == null || sourceIds.isEmpty()) {
            return result;
        }
        HRBaseServiceHelper sourceHelper = new HRBaseServiceHelper(sourceEntity);
        // Reads only the source id and the referenced id, for example "id,msgpublisher.id".
        DynamicObjectCollection sources = sourceHelper.queryOriginalCollection("id," + refField + ".id",
                new QFilter[]{new QFilter("id", "in", sourceIds)});
        Map<Long, Long> targetIdBySource = new HashMap<>(16);
        for (DynamicObject source : sources) {
            long targetId = source.getLong(refField + ".id");
            // A source with no reference reads as 0 and is left out, so it gets no entry in the
            // result.
            if (targetId != 0L) {
                targetIdBySource.put(source.getLong("id"), targetId);
            }
        }
        // Skips the second query when no source has a reference.
        if (targetIdBySource.isEmpty()) {
            return result;
        }
        HRBaseServiceHelper targetHelper = new HRBaseServiceHelper(targetEntity);
        DynamicObjectCollection targets = targetHelper.queryOriginalCollection(targetFields,
                new QFilter[]{new QFilter("id", "in", targetIdBySource.values())});
        Map<Long, DynamicObject> targetById = new HashMap<>(16);
        for (DynamicObject target : targets) {
            targetById.put(target.getLong("id"), target);
        }
        // Example: sources 1 and 2 reference publisher 9, and source 3 references id 8, which is
        // not found. The result maps 1 and 2 to the same object for 9 and leaves out 3.
        targetIdBySource.forEach((sourceId, targetId) -> {
            DynamicObject target = targetById.get(targetId);
            if (target != null) {
                result.put(sourceId, target);
            }
        });
        return result;
    }
}
