/*
 * A plain holder with public mutable fields and no logic; references start null and aspectRatio at
 * zero.
 */
package app.model.data;

/**
 * One object of a page: the widget it belongs to, and the item that a tap on it hands on.
 */
public class DynamicObject {
    public String name;
    public String imageUrl;
    public String type;
    public String value;
    public double aspectRatio;
    public Widget widget;
}
