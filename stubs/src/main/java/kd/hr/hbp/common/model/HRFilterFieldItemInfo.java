// Stand-in for the HR base platform's reference check item: an entity field that refers to the base data.
package kd.hr.hbp.common.model;

public class HRFilterFieldItemInfo {
    private final String fieldName;
    private final String refField;

    public HRFilterFieldItemInfo(String fieldName, String refField) {
        this.fieldName = fieldName;
        this.refField = refField;
    }
}
