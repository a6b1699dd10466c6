/*
 * Stream-info load callback for one item of an Audio61532: a loaded result goes to showTrackInfo,
 * and an error with a not-status or bad-URL code stores its url argument in lastStreamUrl; other
 * codes are ignored.
 */
package com.garravel.characters;

final class Audio61532TrackInfoLoadListener implements LoaderListener.LoadCallback {
    final Audio61532 outer;

    Audio61532TrackInfoLoadListener(Audio61532 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo)
    {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        if (code != StreamInfoTask.ERROR_NOT_STATUS && code != StreamInfoTask.ERROR_BAD_URL)
        {
            return;
        }
        outer.lastStreamUrl = url;
    }

    final AudioItem item;
}
