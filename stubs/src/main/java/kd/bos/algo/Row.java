// Stand-in for the host platform's data set row: values by column name.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);
}
