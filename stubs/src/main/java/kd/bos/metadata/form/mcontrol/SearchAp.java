// Stand-in for the host platform's search box metadata: its key and the hint shown while it is empty.
package kd.bos.metadata.form.mcontrol;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class SearchAp extends ControlAp {
    private LocaleString searchEmptyText;

    public void setSearchEmptyText(LocaleString searchEmptyText) {
        this.searchEmptyText = searchEmptyText;
    }

    @Override
    protected String getType() {
        return "search";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("emptytext", searchEmptyText == null ? null : searchEmptyText.getLocaleValue());
        return map;
    }
}
