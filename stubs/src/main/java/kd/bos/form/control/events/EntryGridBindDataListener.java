// Stand-in for the host platform's entry grid binding listener: may reshape the rows sent to the grid.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
