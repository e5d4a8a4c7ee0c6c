/*
 * Stand-in for the host platform interface kd.bos.algo.JoinDataSet: a join being built, finished
 * into a DataSet.
 */
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
