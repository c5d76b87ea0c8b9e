// Stand-in for the host platform's list column: the field it shows, its caption, order, visibility and whether it is a link.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private int seq;
    private int visible;
    private boolean hyperlink;

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
