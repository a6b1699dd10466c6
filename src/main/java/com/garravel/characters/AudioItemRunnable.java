/*
 * Fills the owner's info fields from the item's own title and description, blanks the other
 * fields, then removes dialog 3 and shows dialog 2.
 */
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
        // The pending item and task are cleared before the new info is shown.
        owner.removeDialog(3);
        owner.trackInfoItem = null;
        owner.trackInfoTask = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.infoShowing = true;
        owner.showDialog(2);
    }
}
