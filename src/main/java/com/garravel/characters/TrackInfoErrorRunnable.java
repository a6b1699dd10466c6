/*
 * Removes dialog 3 from the owner activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.garravel.characters;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Activity owner;

    TrackInfoErrorRunnable(Activity owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
