// Stand-in for Play Billing's SkuDetails (its JSON).
package b.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

public final class l {
    public final JSONObject b;

    public l(String json) throws JSONException {
        b = new JSONObject(json);
    }

    /** The package the SKU belongs to, when the details name one. */
    public String a() {
        return b.has("skuPackageName") ? b.optString("skuPackageName") : null;
    }
}
