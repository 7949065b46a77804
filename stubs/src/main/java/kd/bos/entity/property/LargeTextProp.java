// Stand-in for the platform: a large text field (its full text is kept under "<name>_tag").
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
