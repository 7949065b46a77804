// Stand-in for the platform: the search box of a mobile form.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

public class MobileSearch extends Control {
    private String text;
    private final List<MobileSearchTextChangeListener> listeners = new ArrayList<MobileSearchTextChangeListener>();

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Internal (the user types a search text): keeps it and fires the text change listeners. */
    public void userInput(String text) {
        this.text = text;
        MobileSearchTextChangeEvent e = new MobileSearchTextChangeEvent(this, text);
        for (MobileSearchTextChangeListener l : new ArrayList<MobileSearchTextChangeListener>(listeners)) {
            l.click(e);
        }
    }
}
