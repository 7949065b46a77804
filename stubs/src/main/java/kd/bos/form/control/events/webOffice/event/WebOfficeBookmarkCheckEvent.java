// Stand-in for the platform: a WebOffice answer (bookmark check result).
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeBookmarkCheckEvent(Object source) {
        super(source);
    }
}
