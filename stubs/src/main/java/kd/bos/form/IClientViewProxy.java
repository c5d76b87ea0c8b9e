// Stand-in for the host platform's client proxy: actions a form sends to the browser, recorded by the host.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    /** Pushes a property of a control to the client. */
    default void setFieldProperty(String key, String property, Object value) {
        addAction("setFieldProperty", key + "." + property + "=" + value);
    }

    /** Sends the pending view states to the client. */
    default void loadViewStates() {
    }
}
