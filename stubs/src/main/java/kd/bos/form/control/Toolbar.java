// Stand-in for the platform: a toolbar; item click listeners are registered here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<ItemClickListener>();

    public void addItemClickListener(ItemClickListener l) {
        if (!itemClickListeners.contains(l)) {
            itemClickListeners.add(l);
        }
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
