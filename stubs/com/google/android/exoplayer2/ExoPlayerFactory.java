/*
 * Stand-in for ExoPlayer's ExoPlayerFactory, which the served ExoPlayer 2.14.2 no longer has.
 * It hands on to that version's SimpleExoPlayer.Builder. Like the players of the versions that had
 * this factory, the player only warns, and does not throw, when used from another thread.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {}

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        player.setThrowsWhenUsingWrongThread(false);
        return player;
    }
}
