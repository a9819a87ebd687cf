package com.dj.walker.hits;

import android.os.AsyncTask;

/**
 * A background fetch of one track's info for the track info dialog. The screens keep the running
 * task under this type, so they can cancel it whatever kind of track it is for.
 *
 * @param <Params> what the task reads from: a url or an asset's file descriptor
 * @param <Result> what it hands to its listener
 * @see StreamInfoTask
 * @see FileInfoTask
 * @see AssetInfoTask
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
