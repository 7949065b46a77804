// Stand-in for the platform: a tab container (current tab page, tab select listeners).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<TabSelectListener>();

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
    }

    /** The current tab page; "" while none has been selected. */
    public String getCurrentTab() {
        return currentTab == null ? "" : currentTab;
    }

    public void addTabSelectListener(TabSelectListener l) {
        if (!tabSelectListeners.contains(l)) {
            tabSelectListeners.add(l);
        }
    }

    /** Internal (the user clicks a tab page): makes it current and fires tabSelected. */
    public void userSelect(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<TabSelectListener>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }
}
