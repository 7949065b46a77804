// Stand-in for the platform: listener of F7 opening on basedata fields.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
