// Stand-in for the host platform's imported bill: its fields as JSON (entries as arrays) and the sheet rows it spans.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    /** The sheet row (numbered as the sheet shows it) where the bill starts. */
    public int getStartIndex() {
        return startIndex;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
