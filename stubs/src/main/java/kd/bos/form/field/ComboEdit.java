// Stand-in for the host platform's combo editor: the items a plug-in sets at run time.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = new ArrayList<>(items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
