// Stand-in host: reads metadata/<number>.json and builds entity types and form descriptions from it.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;

/**
 * Metadata file layout: number, name, formType (bill, base, dynamic, list), entity (the entity a form edits,
 * when it is another one), table, plugins, listPlugins, fields (name to type, or to an object with type, entity,
 * items, name), entries (name to {table, fields}) and controls (key to {type, items...}).
 */
public final class Meta {
    private static final Map<String, JSONObject> RAW = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Meta() {
    }

    /** The metadata file of a form or entity, or null when there is none. */
    public static JSONObject raw(String number) {
        if (number == null) {
            return null;
        }
        JSONObject meta = RAW.computeIfAbsent(number, key -> {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
                if (in == null) {
                    return new JSONObject();
                }
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return meta.isEmpty() ? null : meta;
    }

    public static boolean exists(String number) {
        return raw(number) != null;
    }

    /** The entity a form edits: its own number unless the metadata names another entity. */
    public static String entityOf(String formNumber) {
        JSONObject meta = raw(formNumber);
        if (meta == null || !meta.containsKey("entity")) {
            return formNumber;
        }
        return meta.getString("entity");
    }

    public static String formType(String formNumber) {
        JSONObject meta = raw(formNumber);
        return meta == null ? "dynamic" : meta.getString("formType") == null ? "bill" : meta.getString("formType");
    }

    public static MainEntityType entityType(String number) {
        return TYPES.computeIfAbsent(described(number), Meta::build);
    }

    /** An entity type of its own, as an open form's model has: its plug-ins may change its fields (must-input). */
    public static MainEntityType newEntityType(String number) {
        return build(described(number));
    }

    private static String described(String number) {
        String entity = entityOf(number);
        if (raw(entity) == null) {
            throw new IllegalArgumentException("no metadata for entity " + number);
        }
        return entity;
    }

    public static List<String> strings(JSONObject meta, String key) {
        List<String> result = new ArrayList<>();
        JSONArray array = meta == null ? null : meta.getJSONArray(key);
        if (array != null) {
            array.forEach(item -> result.add(item.toString()));
        }
        return result;
    }

    private static MainEntityType build(String number) {
        JSONObject meta = raw(number);
        if ("query".equals(meta.getString("formType"))) {
            return queryType(number, meta);
        }
        MainEntityType type = "base".equals(meta.getString("formType")) ? new kd.bos.entity.BasedataEntityType(number)
            : new MainEntityType(number);
        type.setDisplayName(new LocaleString(meta.getString("name") == null ? number : meta.getString("name")));
        type.setAppId(meta.getString("app"));
        boolean stored = !"dynamic".equals(meta.getString("formType")) || meta.containsKey("table");
        String table = meta.getString("table") == null ? "t_" + number : meta.getString("table");
        type.setAlias(stored ? table : null);
        type.registerProperty(pkProp(meta.getJSONObject("pk")));
        addFields(type, meta.getJSONObject("fields"), stored ? table : null);
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(entryKey);
                DynamicObjectType rowType = new kd.bos.entity.EntryType(entryKey);
                String entryTable = entry.getString("table") == null ? table + "_" + entryKey : entry.getString("table");
                rowType.setAlias(stored ? entryTable : null);
                rowType.registerProperty(idProp("id", "fentryid"));
                IntegerProp seq = new IntegerProp() {
                    @Override
                    public String getAlias() {
                        return "fseq";
                    }
                };
                seq.setName("seq");
                rowType.registerProperty(seq);
                addFields(rowType, entry.getJSONObject("fields"), stored ? entryTable : null);
                type.registerProperty(new EntryProp(entryKey, rowType));
            }
        }
        return type;
    }

    /** A query entity: mainEntity, joinEntities (entity numbers) and selectFields ({alias, name}). */
    private static MainEntityType queryType(String number, JSONObject meta) {
        kd.bos.entity.QueryEntityType type = new kd.bos.entity.QueryEntityType(number, meta.getString("mainEntity"));
        type.setDisplayName(new LocaleString(meta.getString("name") == null ? number : meta.getString("name")));
        strings(meta, "joinEntities").forEach(join -> type.getJoinEntitys().add(new kd.bos.entity.list.JoinEntity(join)));
        JSONArray fields = meta.getJSONArray("selectFields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            type.getSelectFields().add(new kd.bos.entity.mulentities.QuerySelectField(field.getString("alias"),
                field.getString("name") == null ? field.getString("alias") : field.getString("name")));
        }
        return type;
    }

    /** The primary key "id": column fid and a long unless the metadata's "pk" gives another column or type "text". */
    private static DynamicProperty pkProp(JSONObject pk) {
        String column = pk == null || pk.getString("column") == null ? "fid" : pk.getString("column");
        if (pk == null || !"text".equals(pk.getString("type"))) {
            return idProp("id", column);
        }
        TextProp id = new TextProp() {
            @Override
            public String getAlias() {
                return column;
            }
        };
        id.setName("id");
        return id;
    }

    private static DynamicProperty idProp(String name, String column) {
        LongProp id = new LongProp() {
            @Override
            public String getAlias() {
                return column;
            }
        };
        id.setName(name);
        return id;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, String table) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object spec = fields.get(name);
            JSONObject field = spec instanceof JSONObject ? (JSONObject)spec : new JSONObject();
            String kind = spec instanceof JSONObject ? field.getString("type") : spec.toString();
            FieldProp prop = newProp(kind, field, name, table);
            prop.setName(name);
            if (field.containsKey("column")) {
                prop.setAlias(field.getString("column"));
            }
            prop.setDisplayName(new LocaleString(field.getString("name") == null ? name : field.getString("name")));
            prop.setMustInput(field.getBooleanValue("mustInput"));
            prop.setConfiguredDefault(field.get("default"));
            type.registerProperty(prop);
        }
    }

    private static FieldProp newProp(String kind, JSONObject field, String name, String table) {
        switch (kind) {
            case "mltext":
                return new MuliLangTextProp();
            case "long":
                return new LongProp();
            case "integer":
                return new IntegerProp();
            case "decimal":
                return new DecimalProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "combo":
                ComboProp combo = new ComboProp();
                JSONObject items = field.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, caption) -> combo.getItems().put(value, String.valueOf(caption)));
                }
                return combo;
            case "org":
                OrgProp org = new OrgProp();
                org.setBaseEntityId(field.getString("entity") == null ? "bos_org" : field.getString("entity"));
                return org;
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(field.getString("entity"));
                return basedata;
            case "mulbasedata":
            case "attachment":
                MulBasedataProp multi = new MulBasedataProp();
                String entity = "attachment".equals(kind) ? "bd_attachment" : field.getString("entity");
                multi.setBaseEntityId(entity);
                DynamicObjectType rowType = new DynamicObjectType(name);
                String rowTable = field.getString("table") == null ? table + "_" + name : field.getString("table");
                rowType.setAlias(table == null ? null : rowTable);
                rowType.registerProperty(idProp("id", "fpkid"));
                BasedataProp ref = new BasedataProp() {
                    @Override
                    public String getAlias() {
                        return "fbasedataid";
                    }
                };
                ref.setName("fbasedataid");
                ref.setBaseEntityId(entity);
                rowType.registerProperty(ref);
                multi.setItemType(rowType);
                return multi;
            default:
                return new TextProp();
        }
    }
}
