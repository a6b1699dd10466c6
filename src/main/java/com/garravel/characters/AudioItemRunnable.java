package com.garravel.characters;

final class AudioItemRunnable implements Runnable
{
    final Audio61520 owner;
    final AudioItem item;

    AudioItemRunnable(Audio61520 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio61520.access$5300(owner);
        Audio61520.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio61520.access$5100(owner);
        owner.infoShowing = true;
        owner.showDialog(2);
    }
}
