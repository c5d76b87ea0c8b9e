// Stand-in for the host platform's card entry: an entry grid shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
