// Stand-in helper for the host platform's control style: the one value per side that a border, margin or padding holds.
package kd.bos.metadata.form;

abstract class Sides {
    private String top;
    private String bottom;
    private String left;
    private String right;

    public void setTop(String top) {
        this.top = top;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
