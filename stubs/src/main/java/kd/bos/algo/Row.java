// Stand-in for the host platform's data set row: values by column name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    Boolean getBoolean(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);
}
