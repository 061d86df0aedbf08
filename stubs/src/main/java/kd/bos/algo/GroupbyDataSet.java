// Stand-in for the host platform's grouped data set: aggregates per group, then finish.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    DataSet finish();
}
