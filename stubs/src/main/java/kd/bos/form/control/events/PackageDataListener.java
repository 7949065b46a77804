// Stand-in for the platform: listener of grid cell packing (a functional interface).
package kd.bos.form.control.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
