package kd.hr.hbss.formplugin.web.init.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * @Description 初始化字段工具接口
 */
public interface InitFieldUtil {
    /**
     * 获取字段显示到前台的值
     *
     * @param fieldName     字段名称
     * @param fieldProperty 字段类型对象
     * @param fieldObject   字段数据对象
     */
    Object getFieldFormatValue(String fieldName, DynamicProperty fieldProperty, DynamicObject fieldObject);

    /**
     * 创建字段AP
     *
     * @param fieldKey      字段名称
     * @param fieldProperty 字段类型对象
     */
    Field<? extends FieldProp> createFieldAp(String fieldKey, DynamicProperty fieldProperty);

    /**
     * 创建字段DM
     *
     * @param fieldKey      字段名称
     * @param fieldName     字段显示名称
     * @param fieldProperty 字段类型对象
     */
    FieldProp createFieldProp(String fieldKey, String fieldName, DynamicProperty fieldProperty);
}
