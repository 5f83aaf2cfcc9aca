package json;

import org.json.JSONException;
import org.json.JSONObject;

/** Indented JSON for the log. */
public class JsonPrinter {

    public String print(JSONObject object) {
        try {
            return object.toString(2);
        } catch (JSONException e) {
            return String.valueOf(object);
        }
    }
}
