/*
 * Plain two-value enum: CHANNEL has ordinal 0 and TAG ordinal 1.
 */
package pl.bramevex.myconf.gson.model.news;

/**
 * Kind of a Twitter source of the news feed: the congress's own channel or one of its hashtags.
 * It picks the preferences file suffix of the source.
 */
public enum TwitterType {
    CHANNEL,
    TAG
}
