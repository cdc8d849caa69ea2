/*
 * Declares four ways to turn a server JSON object, either a media item or a note, into a string.
 */
package com.brilaro.PhotoMemes.model;

import org.json.JSONObject;

/**
 * Builds the URLs a media post keeps from the server's media object: full size and preview for a
 * photo, content and style picture for a note. CalendarModel builds them with its ServerApi.
 */
public interface MediaUrlBuilder {

	String encodeJson(JSONObject media);

	String buildJsonRequest(JSONObject media);

	String buildPutRequest(JSONObject note);

	String buildGetRequest(JSONObject note);
}
