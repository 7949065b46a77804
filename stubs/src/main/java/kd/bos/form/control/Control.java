// Stand-in for the platform: a control of a form, known by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.stub.FormView;

public class Control {
    protected String key;
    protected FormView view;
    private final List<ClickListener> clickListeners = new ArrayList<ClickListener>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    /** Internal: binds the control to its view (done by the view when it creates the control). */
    public void setView(FormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener l) {
        if (!clickListeners.contains(l)) {
            clickListeners.add(l);
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(boolean enable) {
        view.setEnable(enable, key);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + key + ")";
    }
}
