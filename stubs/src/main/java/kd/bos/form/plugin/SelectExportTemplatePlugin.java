// Stand-in for the host platform's template picker plug-in: a bill list of templates and an OK button.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.events.HyperLinkClickEvent;

public class SelectExportTemplatePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    /** A click on a template's link in the list. */
    public void hyperLinkClick(HyperLinkClickEvent e) {
    }
}
