// Stand-in for the host platform's data set: an in-memory row set read once, with the operations the code calls.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    DataSet copy();

    JoinDataSet join(DataSet other);

    DataSet union(DataSet other);

    DataSet where(String expression);

    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
