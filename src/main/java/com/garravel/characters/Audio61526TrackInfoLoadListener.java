/*
 * Passes a stream-info load for one AudioItem back to Audio61526; a loaded result goes to
 * showTrackInfo with the captured item.
 */
package com.garravel.characters;

final class Audio61526TrackInfoLoadListener implements LoaderListener.LoadCallback {
    Audio61526TrackInfoLoadListener(Audio61526 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo loadResult)
    {
        owner.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String html, int failureReason)
    {
        // Only these two reasons store the string in lastBadHtml; any other reason is ignored.
        if (failureReason == StreamInfoTask.ERROR_NOT_STATUS || failureReason == StreamInfoTask.ERROR_BAD_URL)
            owner.lastBadHtml = html;
    }

    final AudioItem item;
    final Audio61526 owner;
}
