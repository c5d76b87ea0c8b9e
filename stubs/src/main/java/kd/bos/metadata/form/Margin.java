// Stand-in for the host platform's margin of a control's style: one value per side.
package kd.bos.metadata.form;

public class Margin extends Sides {
}
