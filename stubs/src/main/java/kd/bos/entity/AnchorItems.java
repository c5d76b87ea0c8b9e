// Stand-in for the host platform's anchor item: a key the anchor control scrolls to, its caption and sub-items.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class AnchorItems {
    private String key;
    private String name;
    private List<AnchorItems> children = new ArrayList<>();

    public AnchorItems() {
    }

    public AnchorItems(String key, String name, List<AnchorItems> children) {
        this.key = key;
        this.name = name;
        this.children = children;
    }
}
