// Stand-in for the platform: listener of mobile search text changes.
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {
    default void click(MobileSearchTextChangeEvent e) {
    }
}
