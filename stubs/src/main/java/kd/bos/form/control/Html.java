// Stand-in for the host platform's HTML control: holds the content a form shows in it.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
    }
}
