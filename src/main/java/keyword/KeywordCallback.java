/*
 * Exactly one of these methods is called for each keyword check, on the main thread.
 */
package keyword;

import data.congress.Congress;

/**
 * Result of a keyword check: the congress the keyword opens, no network, or a keyword that opens
 * nothing.
 */
public interface KeywordCallback {

    void onSuccess(Congress congress, String keyword);

    void onNoInternet();

    void onInvalidKeyword(String keyword);
}
