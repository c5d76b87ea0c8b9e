// Stand-in host: the data model of an open form; setValue stores the value and raises propertyChanged.
package host;

import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class DataModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private boolean changed;
    private int initLevel;
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    public DataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
    }

    /** A new record with the default rows its entries ask for. */
    public void createNewData() {
        kd.bos.entity.datamodel.events.BizDataEventArgs args = new kd.bos.entity.datamodel.events.BizDataEventArgs(this);
        view.fire(p -> p.createNewData(args));
        data = args.getDataEntity() != null ? args.getDataEntity() : new DynamicObject(type);
        JSONObject entries = Meta.raw(type.getName()) == null ? null : Meta.raw(type.getName()).getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                for (int i = 0; i < entries.getJSONObject(key).getIntValue("rows"); i++) {
                    getEntryEntity(key).addNew();
                }
            }
        }
    }

    public boolean load(Object pk) {
        data = Store.get().loadById(type.getName(), pk);
        if (data == null) {
            createNewData();
            return false;
        }
        return true;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty prop = type.getProperty(name);
        EntryProp entry = entryOf(name);
        return prop != null || entry == null ? prop : entry.getDynamicCollectionItemPropertyType().getProperty(name);
    }

    /** The entry that holds a field, or null for a header field. */
    private EntryProp entryOf(String name) {
        if (type.getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp
                && ((EntryProp)prop).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return (EntryProp)prop;
            }
        }
        return null;
    }

    private DynamicObject target(String name, int rowIndex) {
        EntryProp entry = entryOf(name);
        if (entry == null) {
            if (type.getProperty(name) == null) {
                throw new IllegalArgumentException("field " + name + " does not exist in " + type.getName());
            }
            return data;
        }
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry.getName()) : rowIndex;
        return getEntryEntity(entry.getName()).get(row);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        EntryProp entry = entryOf(name);
        if (entry != null) {
            int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry.getName()) : rowIndex;
            DynamicObjectCollection rows = getEntryEntity(entry.getName());
            return row < rows.size() ? rows.get(row).get(name) : null;
        }
        return data.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject target = target(name, rowIndex);
        DynamicProperty prop = (DynamicProperty)target.getDynamicObjectType().getProperty(name);
        Object old = target.get(name);
        Object next = prop.convert(value instanceof String && old instanceof LocaleString ? localeText((LocaleString)old,
            (String)value) : value);
        if (same(old, next)) {
            return;
        }
        target.set(name, next);
        changed = true;
        if (initLevel == 0) {
            int row = entryOf(name) == null ? 0 : getEntryEntity(entryOf(name).getName()).indexOf(target);
            // A multi-language field's change carries its texts as rows, one per locale.
            boolean localized = prop instanceof kd.bos.entity.property.MuliLangTextProp;
            PropertyChangedArgs args = new PropertyChangedArgs(this, prop,
                new ChangeData[] {new ChangeData(row, target, localized ? localeRows(name, old) : old,
                    localized ? localeRows(name, target.get(name)) : target.get(name))});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    /** The stored texts of a multi-language field with the current locale's text replaced. */
    private static LocaleString localeText(LocaleString old, String value) {
        kd.bos.dataentity.entity.OrmLocaleValue text = new kd.bos.dataentity.entity.OrmLocaleValue();
        text.putAll(old);
        text.setLocaleValue(value);
        return text;
    }

    private static Object localeRows(String name, Object value) {
        return kd.bos.dataentity.entity.LocaleDynamicObjectCollection.of(name,
            value instanceof kd.bos.dataentity.entity.ILocaleString ? (kd.bos.dataentity.entity.ILocaleString)value : null);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject)a).getPkValue(), ((DynamicObject)b).getPkValue());
        }
        if (a instanceof LocaleString && b instanceof LocaleString) {
            return Objects.equals(((LocaleString)a).getLocaleValue(), ((LocaleString)b).getLocaleValue());
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal)a).compareTo((java.math.BigDecimal)b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return (DynamicObjectCollection)data.get(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        changed = true;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = createNewEntryRow(entryKey);
        }
        return created;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType rowType = rows.getDynamicObjectType();
        int at = Math.max(0, Math.min(rowIndex, rows.size()));
        rows.add(at, new DynamicObject(rowType));
        changed = true;
        currentRows.put(entryKey, at);
        return at;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
                changed = true;
            }
        }
        currentRows.put(entryKey, Math.max(0, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1)));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
        currentRows.put(entryKey, 0);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }
}
