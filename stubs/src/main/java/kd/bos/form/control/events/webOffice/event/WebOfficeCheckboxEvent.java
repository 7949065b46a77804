// Stand-in for the platform: a WebOffice answer (check boxes of the document).
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeCheckboxEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeCheckboxEvent(Object source) {
        super(source);
    }
}
