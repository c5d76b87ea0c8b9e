// Stand-in for the host platform's application menu: one menu of an application, the form it opens and its order.
package kd.bos.entity.devportal;

import java.util.HashMap;
import java.util.Map;

public class AppMenuElement {
    private String id;
    private String parentId;
    private String name;
    private String formNumber;
    private int seq;
    private final Map<String, String> params = new HashMap<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** A parameter the menu passes to its form, such as billFormId of a list. */
    public String getParam(String key) {
        return params.get(key);
    }

    public void setParam(String key, String value) {
        params.put(key, value);
    }
}
