// Stands in for the host platform: join kinds of a DataSet.
package kd.bos.algo;

public enum JoinType {
    INNER
}
