package com.garravel.characters;

import android.os.AsyncTask;

/** A track-info task, as the screens hold it: to cancel it when the wait for track info is given up. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
