// Stand-in for the host platform's list column contract: the field a column shows.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();
}
