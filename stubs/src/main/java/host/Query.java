// Stand-in host: loads records through filters and order, and projects them into flat query rows.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The stored records of an entity that pass every filter, in the given order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : Store.get().loadAll(Meta.entityType(entity))) {
            if (QFilter.matchesAll(filters, obj, null)) {
                result.add(obj);
            }
        }
        result.sort(order(orderBy, null));
        return result;
    }

    /** Flat rows of the selected fields ("a, b.c as x" or "b.c x"); a field of an entry gives one row per entry row. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Meta.entityType(entity);
        Map<String, String> select = new LinkedHashMap<>();
        String entry = null;
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+|\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String path = parts[0].trim();
            select.put(parts.length > 1 ? parts[1].trim() : path, path);
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            if (type.getProperty(head) instanceof EntryProp) {
                entry = head;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        select.keySet().forEach(name -> rowType.registerProperty(new DynamicProperty(name)));
        List<DynamicObject[]> pairs = new ArrayList<>();
        for (DynamicObject obj : Store.get().loadAll(type)) {
            List<DynamicObject> rows = new ArrayList<>();
            if (entry == null) {
                rows.add(null);
            } else {
                rows.addAll(obj.getDynamicObjectCollection(entry));
            }
            for (DynamicObject row : rows) {
                if (QFilter.matchesAll(filters, obj, row)) {
                    pairs.add(new DynamicObject[] {obj, row});
                }
            }
        }
        pairs.sort(order(orderBy, select));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject[] pair : pairs) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(rowType);
            select.forEach((name, path) -> flat.set(name, value(pair[0], path, pair[1])));
            result.add(flat);
        }
        return result;
    }

    private static Object value(DynamicObject obj, String path, DynamicObject row) {
        List<Object> found = new ArrayList<>();
        QFilter.resolve(obj, path, row, found);
        Object value = found.isEmpty() ? null : found.get(0);
        return value instanceof LocaleString ? ((LocaleString)value).getLocaleValue() : value;
    }

    private static <T> Comparator<T> order(String orderBy, Map<String, String> aliases) {
        Comparator<T> comparator = (a, b) -> 0;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return comparator;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = aliases != null && aliases.containsKey(words[0]) ? aliases.get(words[0]) : words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> next = (a, b) -> {
                Object x = key(a, path);
                Object y = key(b, path);
                return desc ? QFilter.compare(y, x) : QFilter.compare(x, y);
            };
            comparator = comparator.thenComparing(next);
        }
        return comparator;
    }

    private static Object key(Object item, String path) {
        if (item instanceof DynamicObject[]) {
            DynamicObject[] pair = (DynamicObject[])item;
            return value(pair[0], path, pair[1]);
        }
        return value((DynamicObject)item, path, null);
    }
}
