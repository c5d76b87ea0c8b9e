// Stand-in for the host platform's padding of a control's style: one value per side.
package kd.bos.metadata.form;

public class Padding extends Sides {
}
