// Stand-in for the host platform's listener of tab page selections.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
