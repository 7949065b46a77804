// Stand-in for the platform: a text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public void setFocus(boolean focus) {
        if (focus) {
            view.print("[focus] " + key);
        }
    }
}
