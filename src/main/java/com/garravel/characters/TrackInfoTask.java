package com.garravel.characters;

import android.os.AsyncTask;

/** The track-info tasks' common type, which the screens hold and cancel. Only what compiles: the track-info work comes with its own issue. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo2> {
}
