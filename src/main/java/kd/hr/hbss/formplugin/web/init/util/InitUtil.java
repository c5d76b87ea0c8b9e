/*
 * Helpers for HR form plugins: map a basedata entity's ids to names, collect id values from rows,
 * read a list of longs passed as a custom form parameter, and show or hide a field according to
 * another field's value. setVisibleByFieldValue also turns the target's required flag on and off
 * with its visibility. It records in the static REQUIRED_PROPS every property it has seen as
 * required, so a field made optional while hidden can be made required again when shown.
 */
package kd.hr.hbss.formplugin.web.init.util;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbss.formplugin.web.init.dto.VisibleControlRule;

/**
 * description: 初始化插件工具类
 *
 */
public class InitUtil {

    /**
     * Shared across all callers, hence synchronized; weak keys let a property object be garbage
     * collected once nothing else refers to it.
     */
    private static final Set<DynamicProperty> REQUIRED_PROPS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<DynamicProperty, Boolean>()));

    /**
     * 从基础资料获取id-name的映射关系
     */
    public static Map<Long, String> queryIdNameMap(String entityId) {
        // An empty filter array means no condition, so every row of the entity is read.
        return queryIdNameMap(entityId, new QFilter[0]);
    }

    public static Map<Long, String> queryIdNameMap(String entityId, QFilter[] filters) {
        // Only id and name are loaded; each row adds one id-to-name entry.
        DynamicObject[] itemDynoArr = new HRBaseServiceHelper(entityId).queryOriginalArray(
                "id,name", filters);

        Map<Long, String> idNameMap = Maps.newHashMapWithExpectedSize(itemDynoArr.length);
        for (DynamicObject itemDyno : itemDynoArr) {
            idNameMap.put(itemDyno.getLong("id"), itemDyno.getString("name"));
        }
        return idNameMap;
    }

    /**
     * 收集单据id放入Set
     */
    public static Set<Long> collectIdSet(DynamicObject[] rows) {
        Set<Long> result = Sets.newHashSetWithExpectedSize(rows.length);
        for (DynamicObject row : rows) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    /**
     * 收集单据id放入Set
     */
    public static Set<Long> collectIdSet(DynamicObjectCollection rows) {
        Set<Long> result = Sets.newHashSetWithExpectedSize(rows.size());
        for (DynamicObject row : rows) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    public static void setVisibleByFieldValue(IDataModel model, IFormView view, VisibleControlRule visibleControlRule,
                                              Set<String> setVisibleSet) {
        // The source field must hold a non-null value; it is compared by its string form against
        // the rule's visible value.
        String value = model.getValue(visibleControlRule.getSrcControl()).toString();
        boolean targetVisible = value.equals(visibleControlRule.getVisbileVal());
        // 重置必填(必填时需要显示)
        if (targetVisible) {
            // setVisibleSet is shared by the rules applied in one pass: once a rule shows the
            // target, a later non-matching rule for the same target returns early instead of
            // hiding it. Example: two rules on field X, the first matches and shows X, the second
            // fails and leaves X shown.
            setVisibleSet.add(visibleControlRule.getTargetControl());
        } else if (setVisibleSet.contains(visibleControlRule.getTargetControl())) {
            return;
        }
        view.setVisible(targetVisible, visibleControlRule.getTargetControl());
        DynamicProperty dynamicProperty = model.getDataEntityType().getProperty(visibleControlRule.getTargetControl());
        if (dynamicProperty instanceof FieldProp) {
            FieldProp prop = (FieldProp) dynamicProperty;
            if (prop.isMustInput()) {
                REQUIRED_PROPS.add(prop);
            }
            // Only a property that was required at some point is toggled; a field that was never
            // required returns here and is never made required.
            if (!REQUIRED_PROPS.contains(prop)) {
                return;
            }
            // The field is required only while it is visible, so a hidden field does not demand
            // input.
            prop.setMustInput(targetVisible);
        }
        // Basedata fields get the same required-flag handling as plain fields.
        if (dynamicProperty instanceof BasedataProp) {
            BasedataProp prop = (BasedataProp) dynamicProperty;
            if (prop.isMustInput()) {
                REQUIRED_PROPS.add(prop);
            }
            if (!REQUIRED_PROPS.contains(prop)) {
                return;
            }
            prop.setMustInput(targetVisible);
        }
    }

    public static Set<Long> getLongSetFromFormParameter(IFormView view, String paramKey) {
        FormShowParameter formParameter = view.getFormShowParameter();
        Object value = formParameter.getCustomParam(paramKey);
        if (value == null) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        // The parameter is expected as a fastjson JSONArray; each element is converted with
        // getLong and duplicates collapse in the set.
        JSONArray jsonArray = (JSONArray) value;
        Set<Long> resultSet = Sets.newHashSetWithExpectedSize(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            resultSet.add(jsonArray.getLong(i));
        }
        return resultSet;
    }

}
