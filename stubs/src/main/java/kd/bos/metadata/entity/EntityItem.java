// Stand-in for the host platform's entity design metadata item: a keyed part of an entity (a field, an entry).
package kd.bos.metadata.entity;

public abstract class EntityItem<T> {
    public abstract String getKey();
}
