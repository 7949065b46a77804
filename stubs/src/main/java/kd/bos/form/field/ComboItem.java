// Stand-in for the platform: one item of a combo (its value and the caption shown).
package kd.bos.form.field;

public class ComboItem {
    private String value;
    private String caption;

    public ComboItem() {
    }

    public ComboItem(String value, String caption) {
        this.value = value;
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
