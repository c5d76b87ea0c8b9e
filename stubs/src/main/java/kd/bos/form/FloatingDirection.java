// Stand-in for the host platform's side of a control that a floating form opens on.
package kd.bos.form;

public enum FloatingDirection {
    LeftTop, LeftCenter, LeftBottom, RightTop, RightCenter, RightBottom, TopLeft, TopCenter, TopRight, BottomLeft,
    BottomCenter, BottomRight
}
