// Stand-in for the platform: base of field editors (must-input state kept by the view).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        view.setMustInput(key, mustInput);
    }
}
