/*
 * Chooses the field strategy for a property class. One instance is created lazily through a holder
 * class, and its constructor fills a static map from property class to strategy. A lookup returns
 * the first map entry whose key class is the given class or a supertype of it. Classes matching no
 * key get the text strategy.
 */
package kd.hr.hbss.formplugin.web.init.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

/**
 * @Description 初始化字段策略类
 */
public class InitFieldStrategyFactory {

    /**
     * 不同类型的工具类
     * key:类型对应class
     * value:工具类
     */
    private static Map<Class<?>, InitFieldUtil> strategyMap = new HashMap<>(16);

    /**
     * The nested holder class is loaded only on the first getInstance call, so the map is filled
     * once at that point and the class loader guards the initialization.
     */
    private static class FieldHandler {
        private static final InitFieldStrategyFactory INSTANCE = new InitFieldStrategyFactory();
    }

    /**
     * The constructor fills the static map, so lookups only find entries after an instance exists;
     * callers obtain one through getInstance, since the constructor is private.
     */
    private InitFieldStrategyFactory() {
        strategyMap.put(ComboProp.class, new InitComboFieldUtil());
        strategyMap.put(BasedataProp.class, new InitBasedataFieldUtil());
        strategyMap.put(MulBasedataProp.class, new InitBasedataFieldUtil());
        strategyMap.put(BooleanProp.class, new InitBooleanFieldUtil());
        strategyMap.put(DateTimeProp.class, new InitDateTimeFieldUtil());
        strategyMap.put(TimeProp.class, new InitDateTimeFieldUtil());
        strategyMap.put(DecimalProp.class, new InitDecimalFieldUtil());
        strategyMap.put(TextProp.class, new InitCommonFieldUtil());
    }

    public static InitFieldStrategyFactory getInstance() {
        return FieldHandler.INSTANCE;
    }

    public InitFieldUtil getInvokeStrategyMap(Class<? extends DynamicProperty> name) {

        // Matching uses isAssignableFrom, so subclasses of a key class match too. When a class
        // matches several keys, the entry chosen depends on HashMap iteration order, not on the
        // order of the put calls.
        for (Map.Entry<Class<?>, InitFieldUtil> keyClassEntry : strategyMap.entrySet()) {
            if (keyClassEntry.getKey().isAssignableFrom(name)) {
                return keyClassEntry.getValue();
            }
        }
        // Fallback for unmatched property classes is the common text strategy.
        return strategyMap.get(TextProp.class);
    }
}
