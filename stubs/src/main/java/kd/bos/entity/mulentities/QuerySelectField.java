// Stand-in for the host platform's selected field of a query entity: its alias (join fields "<entity>.<field>") and caption.
package kd.bos.entity.mulentities;

public class QuerySelectField {
    private final String alias;
    private final String displayName;

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }
}
