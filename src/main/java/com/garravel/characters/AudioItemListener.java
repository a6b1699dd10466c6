package com.garravel.characters;

final class AudioItemListener implements ItemLoader.LoadCallback
{
    final Audio61520 owner;
    final AudioItem item;

    AudioItemListener(Audio61520 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemResolved(LoadResult result)
    {
        Audio61520.access$3300(owner, item, result);
    }

    @Override
    public final void onErrorMessage(String message, int responseCode)
    {
        if (responseCode == -3 || responseCode == -1)
        {
            owner.lastHtml = message;
        }
    }
}
