// Stands in for media3's HLS media source (not served): it reads the playlist through the given data source (a master
// playlist's first variant) and plays its segments, resolved against the playlist's URL, one after another through
// media3's progressive media source.
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.UriUtil;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.Loader;
import androidx.media3.exoplayer.upstream.ParsingLoadable;
import java.io.IOException;
import java.io.InputStream;

public final class HlsMediaSource {
    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public MediaSource createMediaSource(MediaItem mediaItem) {
            return new PlaylistSource(mediaItem, dataSourceFactory);
        }
    }

    /** Loads the playlist off the playback thread each time it is prepared, then plays the segments it names. */
    private static final class PlaylistSource extends CompositeMediaSource<Void>
            implements Loader.Callback<ParsingLoadable<MediaSource>> {
        private final MediaItem mediaItem;
        private final DataSource.Factory dataSourceFactory;
        private Loader loader;
        private MediaSource segments;

        PlaylistSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
            this.mediaItem = mediaItem;
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public MediaItem getMediaItem() {
            return mediaItem;
        }

        @Override
        protected void prepareSourceInternal(TransferListener transferListener) {
            super.prepareSourceInternal(transferListener);
            loader = new Loader("HlsMediaSource");
            loader.startLoading(new ParsingLoadable<>(dataSourceFactory.createDataSource(), mediaItem.localConfiguration.uri,
                    C.DATA_TYPE_MANIFEST, this::parse), this, 0);
        }

        /** A master playlist loads its first variant; a media playlist gives its segments, each with its #EXTINF length. */
        private MediaSource parse(Uri uri, InputStream in) throws IOException {
            String text = Util.fromUtf8Bytes(Util.toByteArray(in));
            if (!text.startsWith("#EXTM3U")) throw ParserException.createForMalformedManifest("not a playlist: " + uri, null);
            ConcatenatingMediaSource2.Builder concatenation = new ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem);
            ProgressiveMediaSource.Factory progressive = new ProgressiveMediaSource.Factory(dataSourceFactory);
            boolean variant = false;
            long durationMs = C.TIME_UNSET;
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variant = true;
                } else if (line.startsWith("#EXTINF:")) {
                    durationMs = Math.round(Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    Uri resolved = UriUtil.resolveToUri(uri.toString(), line);
                    if (variant) {
                        return ParsingLoadable.load(dataSourceFactory.createDataSource(), this::parse, resolved, C.DATA_TYPE_MANIFEST);
                    }
                    concatenation.add(progressive.createMediaSource(MediaItem.fromUri(resolved)), durationMs);
                }
            }
            // The playlist is read once per prepare, so a live playlist's later segments are never
            // fetched, unlike media3's HLS source, which keeps reloading the media playlist of a
            // live stream while it plays.
            return concatenation.build();
        }

        @Override
        public void onLoadCompleted(ParsingLoadable<MediaSource> loadable, long elapsedRealtimeMs, long loadDurationMs) {
            segments = loadable.getResult();
            prepareChildSource(null, segments);
        }

        @Override
        public void onLoadCanceled(ParsingLoadable<MediaSource> loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {}

        @Override
        public Loader.LoadErrorAction onLoadError(ParsingLoadable<MediaSource> loadable, long elapsedRealtimeMs, long loadDurationMs,
                                                  IOException error, int errorCount) {
            // Never retries a failed playlist load, unlike media3's HLS source, whose default load
            // error handling policy retries manifest loads several times before the error reaches
            // the player.
            return Loader.DONT_RETRY_FATAL; // thrown to the player by maybeThrowSourceInfoRefreshError
        }

        @Override
        public void maybeThrowSourceInfoRefreshError() throws IOException {
            if (loader != null) loader.maybeThrowError();
            super.maybeThrowSourceInfoRefreshError();
        }

        @Override
        protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
            refreshSourceInfo(timeline);
        }

        @Override
        public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
            return segments.createPeriod(id, allocator, startPositionUs);
        }

        @Override
        public void releasePeriod(MediaPeriod mediaPeriod) {
            segments.releasePeriod(mediaPeriod);
        }

        @Override
        protected void releaseSourceInternal() {
            super.releaseSourceInternal();
            loader.release();
            loader = null;
            segments = null;
        }
    }
}
