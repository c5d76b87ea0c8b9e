// Stand-in for the host platform's form metadata cache: a form's configuration read from metadata/<number>.json.
package kd.bos.form;

import host.Meta;

public class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The form's configuration; a form without metadata throws, as an unknown form does on the platform. */
    public static FormConfig getFormConfig(String formNumber) {
        if (!Meta.exists(formNumber)) {
            throw new IllegalArgumentException("no form " + formNumber);
        }
        boolean ownEntity = "dynamic".equals(Meta.formType(formNumber)) && !Meta.raw(formNumber).containsKey("entity")
            && !Meta.raw(formNumber).containsKey("table");
        return new FormConfig(ownEntity ? "empty" : Meta.entityOf(formNumber));
    }
}
