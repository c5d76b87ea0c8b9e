// Stand-in for the host platform's entity type contract: a named set of properties.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties();
}
