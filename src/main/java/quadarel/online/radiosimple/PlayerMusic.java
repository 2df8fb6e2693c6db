/*
 * Wraps one process-wide ExoPlayer bound to a fixed stream URL. getInstance creates it on the
 * first call and keeps that first Context statically for play(), which builds a fresh progressive
 * source and re-prepares the player on each call before setting playWhenReady. pause, stop and
 * release only clear playWhenReady, and isPlaying reads that same flag, so it reports the request
 * to play rather than actual audio output.
 */
package quadarel.online.radiosimple;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class PlayerMusic {
    private MediaItem mediaItem;
    private ExoPlayer exoPlayer;
    private static final String URL = "http://stream.host.example:8614";
    private Uri urlStreaming = Uri.parse(URL);


    private static Context context;
    private static PlayerMusic instance;

    /**
     * Later calls ignore their Context argument and return the first instance; the null check is
     * not synchronized.
     */
    public static PlayerMusic getInstance(Context context){
        if(instance == null){
            PlayerMusic.context = context;
            instance = new PlayerMusic(context);
        }
        return  instance;
    }
    private PlayerMusic(Context context){
        exoPlayer = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());
        String userAgent = "exoplayer_video";
        DefaultHttpDataSourceFactory dt = new DefaultHttpDataSourceFactory(userAgent);

        DefaultExtractorsFactory ext = new DefaultExtractorsFactory();

        ExtractorMediaSource mediaSource = new ExtractorMediaSource(urlStreaming, dt, ext, null, null);

        // The constructor prepares an ExtractorMediaSource and sets a MediaItem for the same URL;
        // play() replaces both with its own source.
        exoPlayer.prepare(mediaSource);
        mediaItem = MediaItem.fromUri(urlStreaming);
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.setForegroundMode(true);
        exoPlayer.setShuffleModeEnabled(true);
    }

    public void play(){
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(context, Util.getUserAgent(context, "streamingapploading"));

        ProgressiveMediaSource streamSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(urlStreaming);
        exoPlayer.setForegroundMode(true);
        // Preparing a new source on each call reloads the stream over a new connection instead of
        // resuming the earlier one.
        exoPlayer.prepare(streamSource);

        exoPlayer.setPlayWhenReady(true);



        exoPlayer.setForegroundMode(true);

    }

    public void pause(){
        exoPlayer.setPlayWhenReady(false);
    }

    public void stop(){
        exoPlayer.setPlayWhenReady(false);
    }

    public boolean isPlaying(){
        // playWhenReady stays true while buffering or after a playback error, so callers see
        // "playing" in those states too.
        return exoPlayer.getPlayWhenReady();
    }

    public void release() {
        exoPlayer.setPlayWhenReady(false);
    }
}
