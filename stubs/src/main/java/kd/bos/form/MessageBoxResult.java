// Stand-in for the platform: the button the user answered a message box with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel, None
}
