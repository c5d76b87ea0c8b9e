// Stand-in for the host platform's joined entity of a query entity: the entity joined to the main one.
package kd.bos.entity.list;

public class JoinEntity {
    private final String entityName;

    public JoinEntity(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
