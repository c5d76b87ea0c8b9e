// Stand-in for the HR base platform's reference check: the fields that refer to a base data record.
package kd.hr.hbp.common.model;

import java.util.List;

public class HRFilterFieldInfo {
    private final List<HRFilterFieldItemInfo> items;

    public HRFilterFieldInfo(List<HRFilterFieldItemInfo> items) {
        this.items = items;
    }
}
