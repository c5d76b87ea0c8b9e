// Stand-in for the host platform's organisation field editor: a base-data editor over organisations.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
