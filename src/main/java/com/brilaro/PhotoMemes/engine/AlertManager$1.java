package com.brilaro.PhotoMemes.engine;

import android.os.AsyncTask;

/**
 * Background task that deletes the stored alert for a time marker and, when asked, also cancels
 * it.
 */
class AlertManager$1 extends AsyncTask<Object, Void, Void>
{
	final AlertManager alertManager;

	AlertManager$1(AlertManager alertManager)
	{
		this.alertManager = alertManager;
	}

	/**
	 * Params must be Long, Integer and Boolean in that order; a wrong type throws a
	 * ClassCastException.
	 */
	protected Void saveAlert(Object... params)
	{
		long timeMarker = (Long)params[0];
		int unitSec = (Integer)params[1];
		boolean deletePreset = (Boolean)params[2];

		PhotoDatabase.deleteAlert(alertManager.context2, 
			timeMarker, null, -1);

		if (deletePreset)
		{
			AlertManager.cancelAlert(alertManager.context2, 
				timeMarker, unitSec);
		}

		return null;
	}

	@Override
	protected Void doInBackground(Object... params)
	{
		return saveAlert(params);
	}
}
