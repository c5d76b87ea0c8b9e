// Stand-in for the host platform's permission control of an entity: whether it controls function permissions, and its dimension.
package kd.bos.entity;

public class PermissionControlType {
    private final boolean controlFunction;
    private final String dimension;

    public PermissionControlType(boolean controlFunction, String dimension) {
        this.controlFunction = controlFunction;
        this.dimension = dimension;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }

    public String getDimension() {
        return dimension;
    }
}
