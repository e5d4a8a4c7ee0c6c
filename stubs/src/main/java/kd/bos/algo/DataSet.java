/*
 * Stand-in for the host platform interface kd.bos.algo.DataSet: rows read once, in order.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    /** The first n rows. */
    DataSet top(int n);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    @Override
    void close();
}
