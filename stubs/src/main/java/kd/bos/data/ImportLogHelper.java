// Stand-in for the host platform's import log helper: adds a message to an import log record (bos_importlog).
package kd.bos.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class ImportLogHelper {
    private ImportLogHelper() {
    }

    /** Adds the message to the log's data ("messages") and stores it. */
    public static void append(Object logId, String message) {
        DynamicObject log = logId == null ? null : Store.get().loadById("bos_importlog", logId);
        if (log == null) {
            return;
        }
        String text = log.getString("data");
        JSONObject data = text == null || text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
        JSONArray messages = data.getJSONArray("messages") == null ? new JSONArray() : data.getJSONArray("messages");
        messages.add(message);
        data.put("messages", messages);
        log.set("data", data.toJSONString());
        Store.get().save(log);
    }
}
