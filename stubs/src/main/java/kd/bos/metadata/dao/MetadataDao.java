// Stand-in for the host platform's metadata store: design metadata built from metadata/<number>.json (the id is the number).
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

public class MetadataDao {
    private MetadataDao() {
    }

    /** The metadata id of a form or entity: its number; null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.exists(number) ? number : null;
    }

    /** A new copy of the design metadata: an entity's fields (header and entries), or a form's controls. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject meta = Meta.raw(id);
        if (meta == null) {
            return null;
        }
        return category == MetaCategory.Entity ? entity(id) : form(id, meta);
    }

    private static EntityMetadata entity(String id) {
        EntityMetadata entity = new EntityMetadata(id);
        JSONObject raw = Meta.raw(Meta.entityOf(id));
        addFields(entity, raw == null ? null : raw.getJSONObject("fields"));
        JSONObject entries = raw == null ? null : raw.getJSONObject("entries");
        if (entries != null) {
            entries.keySet().forEach(key -> addFields(entity, entries.getJSONObject(key).getJSONObject("fields")));
        }
        return entity;
    }

    private static void addFields(EntityMetadata entity, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            entity.getItems().add(field(fields, key));
        }
    }

    /** A field of the metadata's fields: given by its type alone, or by an object with type, name and column. */
    private static Field<?> field(JSONObject fields, String key) {
        JSONObject spec = spec(fields, key);
        String type = fields.get(key) instanceof JSONObject ? spec.getString("type") : String.valueOf(fields.get(key));
        Field<?> field;
        // Only the types boolean, attachment and text get their own field class here, and each
        // other type becomes a plain Field of type "field", whereas the platform builds each
        // field's own metadata class.
        if ("boolean".equals(type)) {
            field = new CheckBoxField();
        } else if ("attachment".equals(type)) {
            field = new AttachmentField();
        } else if ("text".equals(type)) {
            field = new TextField();
        } else {
            field = new Field<>();
        }
        field.setId(key);
        field.setKey(key);
        field.setName(caption(fields, key));
        String column = spec.containsKey("column") ? spec.getString("column") : "f" + key;
        field.setFieldName("mulbasedata".equals(type) ? key : column);
        return field;
    }

    private static JSONObject spec(JSONObject fields, String key) {
        return fields.get(key) instanceof JSONObject ? fields.getJSONObject(key) : new JSONObject();
    }

    private static LocaleString caption(JSONObject fields, String key) {
        String name = spec(fields, key).getString("name");
        return new LocaleString(name == null ? key : name);
    }

    private static FormMetadata form(String id, JSONObject meta) {
        FormMetadata form = new FormMetadata(id);
        JSONObject controls = meta.getJSONObject("controls");
        JSONObject entries = Meta.raw(Meta.entityOf(id)) == null ? null : Meta.raw(Meta.entityOf(id)).getJSONObject("entries");
        if (controls == null) {
            return form;
        }
        for (String key : controls.keySet()) {
            ControlAp<?> ap;
            // Only entry grids get child columns here, and any other control, containers included,
            // becomes a plain ControlAp with no children or settings, whereas the platform's form
            // metadata keeps each control's own class and properties.
            if ("entrygrid".equals(controls.getJSONObject(key).getString("type"))) {
                EntryAp entry = new EntryAp();
                JSONObject fields = entries == null || entries.getJSONObject(key) == null ? null
                    : entries.getJSONObject(key).getJSONObject("fields");
                for (String fieldKey : fields == null ? java.util.Set.<String>of() : fields.keySet()) {
                    EntryFieldAp column = new EntryFieldAp();
                    column.setId(fieldKey);
                    column.setKey(fieldKey);
                    column.setName(caption(fields, fieldKey));
                    column.setField(field(fields, fieldKey));
                    entry.getItems().add(column);
                }
                ap = entry;
            } else {
                ap = new ControlAp<>();
            }
            ap.setId(key);
            ap.setKey(key);
            form.getItems().add(ap);
        }
        return form;
    }
}
