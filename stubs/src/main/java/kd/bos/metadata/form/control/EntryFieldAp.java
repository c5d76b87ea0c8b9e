// Stand-in for the host platform's entry column design metadata: a field shown as a column of an entry grid.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
