/*
 * Constant holder for the fully qualified class name that callers compare against serialized menu
 * node parameters.
 */
package kd.hr.hbss.common.constants;

/**
 * 三级菜单导航常量
 */
public class ThirdMenuLinkConstants {

    /**
     * 列表显示参数类型：菜单节点序列化后记录的显示参数类名
     */
    public static final String LISTSHOWPARAMETER = "kd.bos.list.ListShowParameter";

    private ThirdMenuLinkConstants() {
    }
}
