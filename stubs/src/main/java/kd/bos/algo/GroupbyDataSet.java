// Stand-in for the host platform's grouping of a data set: one row per distinct key.
package kd.bos.algo;

public interface GroupbyDataSet {
    DataSet finish();
}
