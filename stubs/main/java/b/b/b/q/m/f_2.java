// Stand-in for Firebase's ConfigContainer (the config values as JSON) and its builder.
package b.b.b.q.m;

import org.json.JSONException;
import org.json.JSONObject;

public final class f_2 {
    public final JSONObject c;

    f_2(JSONObject configs) {
        c = configs;
    }

    public static b_2 a() {
        return new b_2();
    }

    public static final class b_2 {
        public JSONObject a = new JSONObject();

        public f_2 a() throws JSONException {
            return new f_2(new JSONObject(a.toString()));
        }
    }
}
