// Stand-in for the host platform's listener of a hyperlink click in an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
