/*
 * Posted by MyDataStore$29 with a notification JSONObject and a token string. It writes
 * notification settings to PhotoDatabase only when they are newer than the saved ones. It also
 * records any token together with the current time.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.HashMap;

import org.json.JSONObject;

class MyDataStore$29$1 extends MyJob<Object> {
	final MyDataStore$29 outerJob;

	MyDataStore$29$1(MyDataStore$29 outerJob, Object... args) {
		super(args);
        this.outerJob = outerJob;
	}

	@Override
	public void run() {
		JSONObject sobj = (JSONObject)this.args[0];
		String token = (String)this.args[1];
		String saved = PhotoDatabase.getSetting(this.outerJob.store.context, "notification_mtime");
		int mtime2 = saved != null ? Integer.valueOf(saved) : 0;
		int mtime = MemeUtils.optIntOrDefault(sobj, "mtime", 0);
		HashMap<String, String> map = new HashMap<>();
		// Settings are written only for a strictly newer mtime; for example, a saved 100 with an
		// incoming 100 skips them, an incoming 101 writes all four, and a missing saved value
		// counts as 0.
		if (mtime > mtime2) {
			int silence = MemeUtils.optIntOrDefault(sobj, "silence", 0);
			int sound = MemeUtils.optIntOrDefault(sobj, "sound", 0);
			int delivery = MemeUtils.optIntOrDefault(sobj, "delivery", 0);
			map.put("notification_silence", String.valueOf(silence));
			map.put("notification_sound", String.valueOf(sound));
			map.put("notification_delivery", String.valueOf(delivery));
			map.put("notification_mtime", String.valueOf(mtime));
		}

		if (token != null) {
			map.put("notification_token", token);
			map.put("notification_token_time", String.valueOf(System.currentTimeMillis()));
		}

		// When neither the settings nor a token were added, the map is empty and the database is
		// not touched.
		if (map.size() > 0 ) {
			PhotoDatabase.updateSettings(this.outerJob.store.context, map);
		}
	}
}
