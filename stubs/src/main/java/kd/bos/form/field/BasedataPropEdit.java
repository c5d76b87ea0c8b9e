// Stand-in for the host platform's editor of a base-data field's property: shows it under a caption.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class BasedataPropEdit extends FieldEdit {
    private LocaleString caption;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
