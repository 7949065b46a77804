// Stand-in for the platform: a WebOffice answer (field revision check).
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeIsFieldReviseEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeIsFieldReviseEvent(Object source) {
        super(source);
    }
}
