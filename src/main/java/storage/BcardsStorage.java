/*
 * Each congress gets its own preferences file, "bcards_" plus the congress id, with every card one
 * entry in it under the string of its hashCode. save writes through PrefsStorage, delete removes
 * the entry directly, and load reads all the entries back. The instance methods are synchronized
 * on the storage object, so calls on one instance do not interleave.
 */
package storage;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

import app.prefs.CongressSelection;
import pl.bramevex.myconf.gson.model.bcards.BusinessCard;

/**
 * Keeps the scanned business cards of a congress in its own preferences file, one JSON entry per
 * card keyed by the card's hash code, in the same way as {@link NoteLoader} keeps notes.
 */
public class BcardsStorage {

    /**
     * Whether the user has access to business cards: a card is stored for the congress, or the
     * device has a camera to scan one.
     */
    public static boolean hasCards(final Context context, final CongressSelection congressSelection) {
        final List<BusinessCard> cards = PrefsStorage.getValues(context, cardsKey(congressSelection), BusinessCard.class);
        // && binds tighter than ||, so this is true with any stored card, or with none when the
        // device has a camera.
        return cards != null && !cards.isEmpty()
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public synchronized void save(final Context context, final CongressSelection congressSelection,
                                  final BusinessCard card) {
        // Cards with equal hash codes share a key, so saving one replaces the other.
        PrefsStorage.putValue(context, cardsKey(congressSelection), String.valueOf(card.hashCode()), card, BusinessCard.class);
    }

    public synchronized void delete(final Context context, final CongressSelection congressSelection,
                                    final BusinessCard card) {
        // Removes by the card's current hashCode, so the card must hash as it did when saved;
        // apply writes in the background.
        context.getSharedPreferences(cardsKey(congressSelection), Context.MODE_PRIVATE).edit()
                .remove(String.valueOf(card.hashCode())).apply();
    }

    /**
     * Null, not empty, when no card is stored.
     */
    public synchronized List<BusinessCard> load(final Context context, final CongressSelection congressSelection) {
        return PrefsStorage.getValues(context, cardsKey(congressSelection), BusinessCard.class);
    }

    private static String cardsKey(CongressSelection congressSelection) {
        // Congress 7 gives "bcards_7"; hasCards, save, delete and load all use this name, so they
        // see the same file.
        return "bcards_" + congressSelection.getCongressId();
    }
}
