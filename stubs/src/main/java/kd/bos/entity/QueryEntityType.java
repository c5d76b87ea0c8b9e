// Stand-in for the host platform's query entity: a main entity, the entities joined to it and the fields it selects.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntityType extends MainEntityType {
    private final String mainEntity;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name, String mainEntity) {
        super(name);
        this.mainEntity = mainEntity;
    }

    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(mainEntity);
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<MainEntityType> getAllJoinEntityType() {
        List<MainEntityType> types = new ArrayList<>();
        joinEntitys.forEach(join -> types.add(EntityMetadataCache.getDataEntityType(join.getEntityName())));
        return types;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }

    /** The main entity's fields by name, and each joined entity's fields as "<entity>.<field>". */
    @Override
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>(getMainEntityType().getAllFields());
        for (MainEntityType join : getAllJoinEntityType()) {
            join.getAllFields().forEach((name, prop) -> fields.put(join.getName() + "." + name, prop));
        }
        return fields;
    }
}
