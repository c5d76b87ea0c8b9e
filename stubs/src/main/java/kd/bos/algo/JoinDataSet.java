// Stand-in for the host platform's inner join of two data sets: on equal fields, then the selected fields.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
