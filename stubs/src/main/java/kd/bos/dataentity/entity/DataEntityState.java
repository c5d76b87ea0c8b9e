// Stand-in for the host platform's record state: whether entry rows were removed since the record was read.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean removedItems;

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }
}
