// Stand-in for the platform: the operation column of an entry grid (buttons per row).
package kd.bos.form.control;

public class OperationColumn extends Control {
}
