// Stand-in for the host platform's date range field design metadata: a range kept as a start and an end field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.FieldProp;

public class DateRangeField extends Field<FieldProp> {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
