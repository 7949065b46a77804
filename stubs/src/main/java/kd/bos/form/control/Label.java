// Stand-in for the platform: a label (also what the stand-in gives for keys of non-text fields and unknown keys).
package kd.bos.form.control;

import kd.bos.form.field.FieldEdit;

public class Label extends FieldEdit {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        view.print("[label] " + key + " = " + text);
    }
}
