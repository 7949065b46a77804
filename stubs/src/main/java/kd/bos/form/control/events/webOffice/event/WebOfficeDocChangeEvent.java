// Stand-in for the platform: a WebOffice answer (document changed check).
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeDocChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeDocChangeEvent(Object source) {
        super(source);
    }
}
