// Stand-in for the host platform's reference holder: a value an out-parameter call fills.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public void setValue(T value) {
        this.value = value;
    }
}
