/*
 * Decides whether a stored congress may be opened, and checks new keywords against the congress
 * search. isKeywordValid reads the congress JSON from prefs "loaded_congresses". For a private
 * congress it then looks for a keyword under the same id in "congress_keywords", which saveKeyword
 * fills. checkKeyword runs the search in an AsyncTask and maps its outcome to one KeywordCallback
 * method. The singleton has no fields, so all state lives in the two preference files.
 */
package keyword;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.ArrayList;

import app.network.NetworkUtils;
import data.congress.Congress;
import data.congress.CongressSearch;

/**
 * Access keywords of private congresses. A keyword is checked with the master servers (the
 * congresses it opens) and, once accepted, kept per congress id in prefs "congress_keywords".
 * A stored congress whose JSON marks it private ("priv") opens only with a stored keyword.
 */
public class KeywordChecker {

    private static final KeywordChecker INSTANCE = new KeywordChecker();

    public static KeywordChecker getInstance() {
        return INSTANCE;
    }

    /**
     * True for a congress that is not private, and for a private one with a stored keyword.
     */
    public boolean isKeywordValid(Context context, int congressId) {
        String json = context.getSharedPreferences("loaded_congresses", Context.MODE_PRIVATE)
                .getString(String.valueOf(congressId), null);
        String priv = null;
        if (json != null) {
            try {
                // A missing "priv" key and unparsable JSON both leave priv null, which counts as
                // public.
                priv = new JSONObject(json).optString("priv", null);
            } catch (Exception e) {
                priv = null;
            }
        }
        // For example, priv "1" or "true" means private and needs a stored keyword, while "", "0"
        // and "FALSE" mean public.
        if (priv == null || priv.isEmpty() || "0".equals(priv) || "false".equalsIgnoreCase(priv)) {
            return true;
        }
        // Only the presence of a stored keyword is checked, not its text.
        return getKeyword(context, congressId) != null;
    }

    public void saveKeyword(Context context, int congressId, String keyword) {
        context.getSharedPreferences("congress_keywords", Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(congressId), keyword).apply();
    }

    private String getKeyword(Context context, int congressId) {
        return context.getSharedPreferences("congress_keywords", Context.MODE_PRIVATE)
                .getString(String.valueOf(congressId), null);
    }

    /**
     * Asks the master servers which congress the keyword opens, off the main thread; the callback
     * runs on the main thread.
     */
    public void checkKeyword(final Context context, final String keyword, final KeywordCallback callback) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // The returned Object encodes three outcomes: null means no network or no
                // response, Boolean.FALSE means an invalid keyword, and a Congress means a match.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    return null;
                }
                try {
                    String response = CongressSearch.searchByKeyword(keyword, context);
                    // A null response is reported the same way as no network.
                    if (response == null) {
                        return null;
                    }
                    ArrayList<Congress> found = CongressSearch.parseSearchResults(response);
                    // With several matches, only the first congress is reported.
                    return found.isEmpty() ? Boolean.FALSE : found.get(0);
                } catch (Exception e) {
                    // Any failure while searching or parsing is reported as an invalid keyword,
                    // not as a network problem.
                    return Boolean.FALSE;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Congress) {
                    callback.onSuccess((Congress) result, keyword);
                } else if (result == null) {
                    callback.onNoInternet();
                } else {
                    callback.onInvalidKeyword(keyword);
                }
            }
        }.execute();
    }
}
