/*
 * Declares a generic AsyncTask subtype with no added behavior.
 */
package com.brilaro.Android.concurrent;

import android.os.AsyncTask;

public abstract class FingertipAsyncTask<ParameterT, ProgressT, ReturnT>
		extends AsyncTask<ParameterT, ProgressT, ReturnT> {
}
