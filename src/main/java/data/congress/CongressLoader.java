/*
 * Turns a server listing into Congress objects and fetches signed responses from the configured
 * servers. parseCongresses walks the top-level "tCongresses" array and builds one Congress per
 * entry, with dates, ids, names, an optional version and parameters. It can also rewrite the
 * stored JSON of congresses already loaded on the device. verifyServerResponse downloads a URL
 * with fallback across the master server list, checks its signature and strips the signature
 * prefix, so the body can be passed to parseCongresses.
 */
package data.congress;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiException;
import app.network.NetworkUtils;
import app.prefs.PreferencesStore;
import pl.bramevex.euromit2023.R;

public class CongressLoader {

    public static ArrayList<Congress> parseCongresses(String data, Context context, boolean fillVersions)
            throws ParseException, JSONException {
        ArrayList<Congress> result = new ArrayList<>();
        // Each date needs a numeric zone offset such as +0200 after the seconds; a value in
        // another form makes parse throw ParseException, which aborts the whole list rather than
        // skipping the entry.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

        JSONObject json = new JSONObject(data);
        JSONArray listCon = json.getJSONArray("tCongresses");
        Congress d;
        for (int i = 0; i < listCon.length(); i++){
            JSONObject jsonResult = listCon.getJSONObject(i);

            // Only the first element of a non-empty "ver" array supplies the version; a missing or
            // empty array selects the constructor that leaves the version null.
            if (jsonResult.has("ver") && jsonResult.getJSONArray("ver").length() > 0) {
                d = new Congress(
                        dateFormatter.parse(jsonResult.getString("startDate")),
                        dateFormatter.parse(jsonResult.getString("endDate")),
                        jsonResult.getString("path"),
                        jsonResult.getInt("id"),
                        jsonResult.getInt("localId"),
                        jsonResult.getString("name"),
                        jsonResult.getString("longname"),
                        jsonResult.getString("place"),
                        jsonResult.getJSONArray("ver").getJSONObject(0).getString("version")
                );
            } else {
                d = new Congress(
                        dateFormatter.parse(jsonResult.getString("startDate")),
                        dateFormatter.parse(jsonResult.getString("endDate")),
                        jsonResult.getString("path"),
                        jsonResult.getInt("id"),
                        jsonResult.getInt("localId"),
                        jsonResult.getString("name"),
                        jsonResult.getString("longname"),
                        jsonResult.getString("place"));
            }
            d.setJson(jsonResult);


            // Each "and_p" element holds a keyV/valV pair, and a repeated key keeps the last
            // value. With no array or an empty one, the parameter map stays null, not empty.
            if(jsonResult.has("and_p") && jsonResult.getJSONArray("and_p").length() > 0) {
                JSONArray jsonArrayParams = jsonResult.getJSONArray("and_p");
                HashMap<String, String> params = new HashMap<>(jsonArrayParams.length());
                for (int j = 0; j < jsonArrayParams.length(); j++) {
                    JSONObject jsonParam = jsonArrayParams.getJSONObject(j);
                    params.put(jsonParam.getString("keyV"), jsonParam.getString("valV"));
                }
                d.setParameters(params);
            }

            if(jsonResult.has("icon")) {
                d.setIcon(jsonResult.getString("icon"));
            }

            if(jsonResult.has("banner")) {
                d.setBanner(jsonResult.getString("banner"));
            }

            // Only entries that PreferencesStore reports as already loaded get their stored JSON
            // overwritten; the others are just returned.
            if (fillVersions && PreferencesStore.isLoadedCongress(context, d)){
                PreferencesStore.saveLoadedCongress(context, d, jsonResult.toString());
            }
            result.add(d);
        }
        return result;
    }

    public static String verifyServerResponse(String url, Context context) {
        String[] mSignatureDomains = context.getResources().getStringArray(R.array.master_servers);
        String response = NetworkUtils.getStringWithFallback(url, mSignatureDomains, null);

        if (response != null) {
            if (!NetworkUtils.verifySignature(context, response)) {
                throw new ApiException("Server response failed authentication.");
            }

            // The signed text has the form signature;body, so everything after the first ';' is
            // kept: "abc;{..}" yields "{..}". With no ';', indexOf gives -1 and the whole text is
            // kept; a null response is returned as null without a check.
            int split = response.indexOf(';');
            response = response.substring(split + 1);
        }

        return response;
    }
}
