// Stand-in for the host platform's border of a control's style: one value per side.
package kd.bos.metadata.form;

public class Border extends Sides {
}
