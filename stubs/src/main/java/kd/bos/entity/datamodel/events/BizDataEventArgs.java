// Stand-in for the host platform's new-data event: a plug-in may hand the model the record it starts with.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class BizDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private transient DynamicObject dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
