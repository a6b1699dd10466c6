/*
 * Passes a stream-info load result to its owner: a StreamInfo is shown for the item; with
 * ERROR_NOT_STATUS or ERROR_BAD_URL the message is stored in lastHtml; other errors are dropped.
 */
package com.garravel.characters;

final class AudioItemListener implements LoaderListener.LoadCallback
{
    final Audio61520 owner;
    final AudioItem item;

    AudioItemListener(Audio61520 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int responseCode)
    {
        if (responseCode == StreamInfoTask.ERROR_NOT_STATUS || responseCode == StreamInfoTask.ERROR_BAD_URL)
        {
            owner.lastHtml = message;
        }
    }
}
