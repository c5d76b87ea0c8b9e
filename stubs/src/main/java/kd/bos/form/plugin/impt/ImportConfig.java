// Stand-in for the host platform's import configuration: the form and context shared by an import's tasks.
package kd.bos.form.plugin.impt;

import kd.bos.form.IFormView;

public class ImportConfig {
    private final IFormView view;
    private final ImportContext context;
    /** The plain batch import that the tasks share. */
    final BatchImportPlugin plugin = new BatchImportPlugin();

    public ImportConfig(IFormView view, ImportContext context) {
        this.view = view;
        this.context = context;
        plugin.setContext(null, context, new java.util.ArrayList<>());
    }
}
