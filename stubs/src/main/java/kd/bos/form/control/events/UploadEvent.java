// Stand-in for the host platform's upload event: the urls of the files a user uploaded to a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls.clone();
    }

    public Object[] getUrls() {
        return urls.clone();
    }
}
