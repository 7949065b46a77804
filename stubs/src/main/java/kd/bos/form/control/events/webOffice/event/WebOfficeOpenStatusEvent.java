// Stand-in for the platform: a WebOffice answer (open status of the document).
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeOpenStatusEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeOpenStatusEvent(Object source) {
        super(source);
    }
}
