// Stand-in for the host platform's operations of an entity: the key of its save operation.
package kd.bos.entity.operate;

public class Operations {
    private final String save;

    public Operations(String save) {
        this.save = save;
    }

    public String getSave() {
        return save;
    }
}
