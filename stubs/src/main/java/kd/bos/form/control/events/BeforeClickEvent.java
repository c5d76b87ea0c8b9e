// Stand-in for the host platform's event before a control click; a plug-in may cancel it.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    /**
     * This stub has no setCancel, unlike the platform's event, so this is always false.
     */
    public boolean isCancel() {
        return cancel;
    }
}
