/*
 * Constant holder for the database route; the route object is created once and shared by all
 * callers.
 */
package kd.hr.hbss.common.constants;

import kd.bos.db.DBRoute;

/**
 * 初始化常量
 */
public class InitConstants {

    /**
     * 初始化计划、初始化项、初始化任务等表所在的数据库路由
     */
    public static final DBRoute DB_ROUTE_HBSS = new DBRoute("hbss");

    private InitConstants() {
    }
}
