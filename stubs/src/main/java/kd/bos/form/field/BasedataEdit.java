// Stand-in for the platform: a basedata field editor (F7 lookup; its listeners get beforeF7Select).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<BeforeF7SelectListener>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        if (!f7Listeners.contains(l)) {
            f7Listeners.add(l);
        }
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    /** Opens the F7 of the field (the current row for entry fields): beforeF7Select, then the lookup list unless canceled. */
    public void click() {
        view.openF7(key, -1);
    }
}
