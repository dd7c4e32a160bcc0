/*
 * Builds an ExoPlayer only for streams marked native that carry a stream link. Every other case
 * yields null, which the caller has to handle.
 */
package app.player;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import app.links.LinkName;
import app.streaming.StreamInfo;

/**
 * Builds the in-app player of a stream.
 */
public final class PlayerFactory {

    private PlayerFactory() {
    }

    /**
     * A prepared, paused ExoPlayer for the stream link of a {@link LinkName#NATIVE} stream, or null
     * when the stream is to be opened in the browser (or there is no stream or link).
     */
    public static ExoPlayer createPlayer(Context context, StreamInfo stream) {
        if (context == null || stream == null || stream.getBehaviour() != LinkName.NATIVE
                || stream.getStreamLink() == null) {
            return null;
        }
        // The caller owns the returned player and must release it. It is prepared but does not
        // start, because play-when-ready keeps its default of false.
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        player.setMediaItem(MediaItem.fromUri(stream.getStreamLink()));
        player.prepare();
        return player;
    }
}
