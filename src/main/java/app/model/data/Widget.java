/*
 * Keeps a widget's raw JSON as public fields, unparsed, with no behavior of its own.
 */
package app.model.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page's widget: its add-on config, its title's style and its data entries.
 */
public class Widget {
    public JSONObject addOnConfig;
    public JSONObject title;
    public JSONArray dataJSONArray;
}
