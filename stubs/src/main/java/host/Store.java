// Stand-in host: the one H2 database behind every store helper; tables are made from metadata at first use.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public final class Store {
    public static final String URL = "jdbc:h2:mem:hbss;DB_CLOSE_DELAY=-1";
    private static final String[] SCHEMA_FILES = {"schema/platform.sql", "schema/hbss.sql"};
    private static Store instance;

    private final Connection connection;
    private final Set<String> ensured = new HashSet<>();
    /** Open TX blocks (nested ones join the outermost) and whether one marked the transaction to roll back. */
    private int blocks;
    private boolean rollback;

    private Store() {
        try {
            connection = DriverManager.getConnection(URL);
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE SEQUENCE IF NOT EXISTS hbss_id START WITH 1000001");
                for (String file : SCHEMA_FILES) {
                    String ddl = resource(file);
                    if (ddl != null) {
                        st.execute(ddl);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Store get() {
        if (instance == null) {
            instance = new Store();
        }
        return instance;
    }

    private static String resource(String name) {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public long nextId() {
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("VALUES NEXT VALUE FOR hbss_id")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Begins a transaction on the connection, or joins the open one. */
    public synchronized void begin() {
        try {
            if (blocks == 0) {
                connection.setAutoCommit(false);
                rollback = false;
            }
            blocks++;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Marks the open transaction to roll back when its last block ends. */
    public synchronized void markRollback() {
        if (blocks > 0) {
            rollback = true;
        }
    }

    /** Leaves a block; the last one commits, or rolls back when marked, and the connection commits each statement again. */
    public synchronized void end() {
        if (blocks == 0 || --blocks > 0) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            rollback = false;
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Runs a query and returns its rows as ordered maps of lower-case column labels. */
    public List<Map<String, Object>> rows(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return rows;
    }

    public PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            ps.setObject(i + 1, value instanceof Date && !(value instanceof Timestamp)
                ? new Timestamp(((Date)value).getTime()) : value);
        }
        return ps;
    }

    private static String columnType(IDataEntityProperty prop) {
        if (prop instanceof BasedataProp && Meta.exists(((BasedataProp)prop).getBaseEntityId())
            && !(Meta.entityType(((BasedataProp)prop).getBaseEntityId()).getPrimaryKey() instanceof LongProp)) {
            return "VARCHAR";
        }
        if (prop instanceof LongProp || prop instanceof BasedataProp) {
            return "BIGINT DEFAULT 0";
        }
        if (prop instanceof IntegerProp) {
            return "INT DEFAULT 0";
        }
        if (prop instanceof DecimalProp) {
            return "DECIMAL(23,10) DEFAULT 0";
        }
        if (prop instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (prop instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    /** Creates the tables of an entity, its entries, multi-select fields and multi-language texts. */
    public synchronized void ensure(DynamicObjectType type, String parentKey) {
        // Tables and columns are created from the entity metadata the first time a type is used,
        // unlike the platform, where an entity's tables already exist before its records are read
        // or written.
        String table = type.getAlias();
        if (table == null || !ensured.add(type.getName() + "/" + table)) {
            return;
        }
        DynamicProperty pk = type.getPrimaryKey();
        String pkType = pk instanceof LongProp ? "BIGINT" : "VARCHAR";
        execute("CREATE TABLE IF NOT EXISTS " + table + " (" + pk.getAlias() + " " + pkType + " PRIMARY KEY)");
        if (parentKey != null) {
            execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + parentKey + " BIGINT");
        }
        boolean localized = false;
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty p = (DynamicProperty)prop;
            if (prop instanceof EntryProp) {
                ensure(((EntryProp)prop).getDynamicCollectionItemPropertyType(), "fid");
            } else if (prop instanceof MulBasedataProp) {
                ensure(((MulBasedataProp)prop).getDynamicCollectionItemPropertyType(), "fid");
            } else if (p != pk && p.getAlias() != null) {
                execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + columnType(prop));
                localized |= prop instanceof MuliLangTextProp;
            }
        }
        if (localized) {
            execute("CREATE TABLE IF NOT EXISTS " + table + "_l (fpkid VARCHAR PRIMARY KEY, fid " + pkType + ", flocaleid VARCHAR)");
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof MuliLangTextProp) {
                    execute("ALTER TABLE " + table + "_l ADD COLUMN IF NOT EXISTS " + ((DynamicProperty)prop).getAlias()
                        + " VARCHAR");
                }
            }
        }
    }

    /** A reference to a stored record that reads the record when a value other than the id is asked. */
    public DynamicObject ref(String entity, Object id) {
        if (entity == null || !Meta.exists(entity)) {
            DynamicObjectType bare = new DynamicObjectType(entity);
            LongProp pk = new LongProp();
            pk.setName("id");
            bare.registerProperty(pk);
            return new DynamicObject(bare, id);
        }
        DynamicObject ref = new DynamicObject(Meta.entityType(entity), id);
        ref.setLazy(true);
        return ref;
    }

    public DynamicObject loadById(String entity, Object id) {
        List<DynamicObject> found = load(Meta.entityType(entity), id);
        return found.isEmpty() ? null : found.get(0);
    }

    public List<DynamicObject> loadAll(MainEntityType type) {
        return load(type, null);
    }

    /** The record with this id, or every record when the id is null, with its entry, multi-select and text rows. */
    private List<DynamicObject> load(MainEntityType type, Object id) {
        ensure(type, null);
        if (type.getAlias() == null) {
            return new ArrayList<>();
        }
        String table = type.getAlias();
        Object[] params = id == null ? new Object[0] : new Object[] {id};
        List<Map<String, Object>> heads = rows("SELECT * FROM " + table
            + (id == null ? "" : " WHERE " + type.getPrimaryKey().getAlias() + " = ?"), params);
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> head : heads) {
            DynamicObject obj = fill(new DynamicObject(type), type, head);
            obj.setFromDatabase(true);
            byId.put(obj.getPkValue(), obj);
        }
        if (byId.isEmpty()) {
            return new ArrayList<>();
        }
        // The rows read are those of the records read: their fid is the record's id.
        String owned = id == null ? "" : " WHERE fid = ?";
        fillLocales(type, byId, owned, params);
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicObjectType rowType = prop instanceof EntryProp ? ((EntryProp)prop).getDynamicCollectionItemPropertyType()
                : prop instanceof MulBasedataProp ? ((MulBasedataProp)prop).getDynamicCollectionItemPropertyType() : null;
            if (rowType == null) {
                continue;
            }
            String rowPk = rowType.getPrimaryKey().getAlias();
            String order = prop instanceof EntryProp ? " ORDER BY fseq" : " ORDER BY " + rowPk;
            Map<Object, DynamicObject> rowsById = new LinkedHashMap<>();
            for (Map<String, Object> row : rows("SELECT * FROM " + rowType.getAlias() + owned + order, params)) {
                DynamicObject owner = byId.get(row.get("fid"));
                if (owner != null) {
                    DynamicObject item = fill(new DynamicObject(rowType), rowType, row);
                    ((DynamicObjectCollection)owner.get(prop.getName())).add(item);
                    rowsById.put(item.getPkValue(), item);
                }
            }
            if (!rowsById.isEmpty()) {
                fillLocales(rowType, rowsById, id == null ? ""
                    : " WHERE fid IN (SELECT " + rowPk + " FROM " + rowType.getAlias() + owned + ")", params);
            }
        }
        return new ArrayList<>(byId.values());
    }

    private static DynamicObject fill(DynamicObject obj, DynamicObjectType type, Map<String, Object> row) {
        for (IDataEntityProperty prop : type.getProperties()) {
            String column = ((DynamicProperty)prop).getAlias();
            if (column != null && row.containsKey(column)) {
                Object value = row.get(column);
                if (prop instanceof BasedataProp && value instanceof Number && ((Number)value).longValue() == 0L) {
                    value = null;
                }
                obj.set(prop.getName(), value);
            }
        }
        return obj;
    }

    private void fillLocales(DynamicObjectType type, Map<Object, DynamicObject> byId, String where, Object... params) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof MuliLangTextProp) {
                names.add(prop.getName());
            }
        }
        if (names.isEmpty()) {
            return;
        }
        for (Map<String, Object> row : rows("SELECT * FROM " + type.getAlias() + "_l" + where, params)) {
            DynamicObject obj = byId.get(row.get("fid"));
            if (obj == null) {
                continue;
            }
            for (String name : names) {
                Object value = row.get("f" + name);
                if (value != null) {
                    ((LocaleString)obj.get(name)).put((String)row.get("flocaleid"), value.toString());
                }
            }
        }
    }

    /** Writes a record with its entries, multi-select rows and multi-language texts; new records get an id. */
    public synchronized void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType)obj.getDynamicObjectType();
        ensure(type, null);
        if (type.getAlias() == null) {
            return;
        }
        assignId(obj);
        writeRow(type, obj, null);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                DynamicObjectType rowType = prop instanceof EntryProp ? ((EntryProp)prop).getDynamicCollectionItemPropertyType()
                    : ((MulBasedataProp)prop).getDynamicCollectionItemPropertyType();
                clearLocales(rowType, "fid IN (SELECT " + rowType.getPrimaryKey().getAlias() + " FROM " + rowType.getAlias()
                    + " WHERE fid = ?)", obj.getPkValue());
                execute("DELETE FROM " + rowType.getAlias() + " WHERE fid = ?", obj.getPkValue());
                for (DynamicObject row : (DynamicObjectCollection)obj.get(prop.getName())) {
                    assignId(row);
                    writeRow(rowType, row, obj.getPkValue());
                }
            }
        }
        obj.setFromDatabase(true);
    }

    private void assignId(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
            long next = nextId();
            obj.set("id", obj.getDynamicObjectType().getPrimaryKey() instanceof LongProp ? (Object)next : String.valueOf(next));
        }
    }

    private void writeRow(DynamicObjectType type, DynamicObject obj, Object parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Map<String, LocaleString> locales = new HashMap<>();
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId);
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            String column = ((DynamicProperty)prop).getAlias();
            if (column == null || prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                continue;
            }
            Object value = obj.get(prop.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject)value).getPkValue();
            } else if (prop instanceof BasedataProp && value == null) {
                value = 0L;
            } else if (value instanceof Boolean) {
                value = (Boolean)value ? "1" : "0";
            } else if (value instanceof LocaleString) {
                locales.put(column, (LocaleString)value);
                value = ((LocaleString)value).getLocaleValue();
            }
            columns.add(column);
            values.add(value);
        }
        String pk = type.getPrimaryKey().getAlias();
        execute("MERGE INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") KEY (" + pk + ") VALUES ("
            + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        if (!locales.isEmpty()) {
            clearLocales(type, "fid = ?", obj.getPkValue());
            Set<String> localeIds = new HashSet<>();
            locales.values().forEach(text -> localeIds.addAll(text.keySet()));
            for (String locale : localeIds) {
                List<String> cols = new ArrayList<>(List.of("fpkid", "fid", "flocaleid"));
                List<Object> vals = new ArrayList<>(List.of(obj.getPkValue() + "_" + locale, obj.getPkValue(), locale));
                locales.forEach((column, text) -> {
                    cols.add(column);
                    vals.add(text.get(locale));
                });
                execute("INSERT INTO " + type.getAlias() + "_l (" + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
            }
        }
    }

    private void clearLocales(DynamicObjectType type, String where, Object id) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof MuliLangTextProp) {
                execute("DELETE FROM " + type.getAlias() + "_l WHERE " + where, id);
                return;
            }
        }
    }

    /** Deletes records with their entry and multi-select rows. */
    public synchronized int delete(MainEntityType type, Collection<?> ids) {
        ensure(type, null);
        int count = 0;
        for (Object id : ids) {
            for (IDataEntityProperty prop : type.getProperties()) {
                DynamicObjectType rowType = prop instanceof EntryProp ? ((EntryProp)prop).getDynamicCollectionItemPropertyType()
                    : prop instanceof MulBasedataProp ? ((MulBasedataProp)prop).getDynamicCollectionItemPropertyType() : null;
                if (rowType != null) {
                    execute("DELETE FROM " + rowType.getAlias() + " WHERE fid = ?", id);
                }
            }
            clearLocales(type, "fid = ?", id);
            count += execute("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?", id);
        }
        return count;
    }
}
