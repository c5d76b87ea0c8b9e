// Stand-in for the host platform's plug-in proxy of a form: raises events on the form's plug-ins, in their order.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FormViewPluginProxy {
    private final Consumer<Consumer<AbstractFormPlugin>> firer;

    /** A proxy over a form: the firer hands each of its plug-ins, in order, to an event. */
    public FormViewPluginProxy(Consumer<Consumer<AbstractFormPlugin>> firer) {
        this.firer = firer;
    }

    /** The form's plug-ins, in their order. */
    public List<AbstractFormPlugin> getPlugIns() {
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        firer.accept(plugins::add);
        return plugins;
    }
}
