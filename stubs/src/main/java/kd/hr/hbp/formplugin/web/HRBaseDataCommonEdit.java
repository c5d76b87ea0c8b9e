// Stand-in for the HR base platform's common base-data edit: the fields a subclass leaves out of the base checks.
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

public class HRBaseDataCommonEdit extends HRDataBaseEdit {
    /** The fields left out of the base-data checks; a new list that a subclass may add to. */
    protected List<String> getUnCheckField() {
        return new ArrayList<>();
    }
}
