/*
 * Plain holder whose public fields the client fills and callers read directly.
 */
package com.mimeza.tracker;

/**
 * Status code and body text of one request made by SyncHttpClient. body is null when the
 * response had no stream to read.
 */
public class HttpResponse {
	public int statusCode;
	public String body;
}
