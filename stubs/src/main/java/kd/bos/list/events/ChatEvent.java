// Stand-in for the host platform's list chat event: a list plug-in may cancel the chat a user starts on a row.
package kd.bos.list.events;

import java.util.EventObject;

public class ChatEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public ChatEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
