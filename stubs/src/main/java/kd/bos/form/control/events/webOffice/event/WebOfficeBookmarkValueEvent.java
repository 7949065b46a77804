// Stand-in for the platform: a WebOffice answer (text of a bookmark).
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkValueEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeBookmarkValueEvent(Object source) {
        super(source);
    }
}
