// Stand-in for the HR base platform's init API result: success flag, and the ids that passed and failed.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InitApiResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private final List<String> successIds = new ArrayList<>();
    /** Failed data id to its reason. */
    private final Map<String, String> errors = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getSuccessIds() {
        return successIds;
    }

    public Map<String, String> getErrors() {
        return errors;
    }
}
