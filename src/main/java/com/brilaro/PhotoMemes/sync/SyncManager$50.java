/*
 * Handles one reply to a request. args hold the request, the server response and the key under
 * which the request was kept in manager.responses, and that key is dropped first whatever the
 * reply is. The request's "data", "requestId", "round" and "retry" steer the outcome. The
 * response's own "data" object is the result that every branch below reads.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the server's reply to a request: failures end the request, a server check sets the server,
 * a file check uploads the file or sends the item, and a done request has its action log rows removed, its
 * server ids written and its sender (the round's worker or the task queue) told.
 */
class SyncManager$50 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$50(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		JSONObject request = (JSONObject) args[0];
		JSONObject response = (JSONObject) args[1];
		String key = (String) args[2];
		manager.responses.remove(key);
		JSONObject data = (JSONObject) MemeUtils.optObject(request, "data");
		String requestId = MemeUtils.optStringOrNull(request, "requestId");
		String round = MemeUtils.optStringOrNull(request, "round");
		int retry = MemeUtils.optIntOrDefault(request, "retry", 0);
		int action = MemeUtils.optIntOrDefault(data, "action", -2);
		JSONObject result = response != null ? response.optJSONObject("data") : null;
		// A null response, or one without a "data" object, counts as a failure, and true is passed
		// as the fourth argument. The failure jobs SyncManager$46 and $48 pass false there
		// instead.
		if (result == null) {
			manager.handleRequestFailed(data, requestId, false, true, retry, round);
			return;
		}
		// Action 101 is the server check. The whole response, not its data, goes to
		// applyServerCheck, and only a request held in pendingRequests is completed.
		if (action == 101) {
			manager.applyServerCheck(response, true, false);
			if (manager.pendingRequests.containsKey(requestId)) {
				manager.completeRequest(requestId);
			}
			return;
		}
		JSONObject multiparts = (JSONObject) MemeUtils.optObject(data, "multiparts");
		if (multiparts != null && result.has("exists")) {
			// The reply to a file check: a known file is sent by its key, another one is uploaded.
			String dataKey = MemeUtils.optStringOrNull(result, "data_key");
			// When the file is sent by key and sendItem returns a ticket, the request is stored
			// under that ticket to wait for its next reply. A null ticket falls through, and the
			// request is then finished like a done one below.
			if (MemeUtils.optIntOrDefault(result, "exists", 0) == 1) {
				String ticket = manager.sendItem(data, (JSONArray) MemeUtils.optObject(data, "hashes"),
						dataKey, MemeUtils.optStringOrNull(data, "file_hash"), String.valueOf(action));
				if (ticket != null) {
					manager.responses.put(ticket, request);
					return;
				}
			} else {
				// The file goes to the upload url the check named.
				MemeUtils.putString(data, "data_key", dataKey);
				manager.uploadMultipart(request, MemeUtils.optStringOrNull(result, "url"), -1);
				return;
			}
		}
		if (multiparts != null) {
			JSONObject hash = new JSONObject();
			String fileHash = MemeUtils.optStringOrNull(result, "file_hash");
			// The hash named in the result wins; the one in the request data is kept only when the
			// server names none.
			MemeUtils.putString(hash, "file_hash", fileHash != null ? fileHash : MemeUtils.optStringOrNull(data, "file_hash"));
			MemeUtils.putString(hash, "data_key", MemeUtils.optStringOrNull(result, "data_key"));
			MemeUtils.putString(hash, "path", MemeUtils.optStringOrNull(multiparts, "label"));
			MemeUtils.putString(hash, "url", MemeUtils.optStringOrNull(result, "url"));
			JSONArray hashes = new JSONArray();
			hashes.put(hash);
			manager.saveFileHashes(hashes);
		}
		manager.handleRequestDone(data, (JSONArray) null, (JSONArray) null);
		manager.applyRemoteIds(action, result.optJSONArray("items"));
		if (manager.pendingRequests.containsKey(requestId)) {
			manager.completeRequest(requestId);
		} else {
			manager.notifyWorkerResponse(requestId, result, round);
		}
	}
}
