// Stand-in for the host platform's coding rule: the number prefix and the length of the running number of one entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entity;
    private final String prefix;
    private final int length;

    public CodeRuleInfo(String entity, String prefix, int length) {
        this.entity = entity;
        this.prefix = prefix;
        this.length = length;
    }

    public String getEntity() {
        return entity;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getLength() {
        return length;
    }
}
