/*
 * Wraps HttpURLConnection and HttpsURLConnection in blocking calls that send a JSON GET or POST
 * and return the status code and response text as an HttpResponse. The public methods pick the
 * method name and scheme and pass everything to sendHttpsRequest or sendHttpRequest. Both follow
 * the same steps: adjust keep-alive, open the connection, set timeouts and JSON headers, write any
 * body, read the reply and disconnect. Failures surface as a null return rather than an exception,
 * so callers must check for null before reading the status or body.
 */
package com.mimeza.tracker;

import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

//send http request and receive response in Synchronized way
public class SyncHttpClient {
	/**
	 * Sends HTTPS Get request and Receives HTTPS Get Response JSON
	 */
	public static HttpResponse getSecure(String pUrl, String pWorkerThreadTag,
			int timeout) {

		HttpResponse httpResponse = null;

		try {

			// A null result means the URL was null or the request failed; a non-null tag goes into
			// the Auth header.
			httpResponse = sendHttpsRequest("GET", pUrl, null,
					pWorkerThreadTag, timeout);

		} catch (Exception e) {
		}
		return httpResponse;

	}

	/**
	 * Sends HTTP Get request and Receives HTTP Get Response JSON
	 */

	public static HttpResponse get(String pUrl, int timeout) {

		HttpResponse httpResponse = null;

		try {

			// Plain HTTP path with no tag, so no Auth header is sent.
			httpResponse = sendHttpRequest("GET", pUrl, null, timeout);

		} catch (Exception e) {
		}
		return httpResponse;
	}

	/**
	 * Sends HTTPS Post request and Receives HTTPS Response JSON
	 */

	public static HttpResponse postSecure(String pUrl, String pPostData,
			String pWorkerThreadTag, int timeout) {
		HttpResponse httpResponse = null;

		try {
			httpResponse = sendHttpsRequest("POST", pUrl, pPostData,
					pWorkerThreadTag, timeout);

		} catch (Exception e) {
			// sendHttpsRequest already catches Throwable itself, so this handler is only a last
			// guard.
			TrackerLogger.log(1, "SyncHttpClient Exception: "
					+ e);

		}
		return httpResponse;
	}

	/**
	 * Sends HTTPS request and Receives HTTPS Response JSON
	 * 
	 */

	private static HttpResponse sendHttpsRequest(String pRequestType,
			String pUrl, String pData, String pWorkerThreadTag, int timeout) {

		HttpResponse retVal = null;
		HttpsURLConnection conn = null;
		BufferedReader br = null;
		StringBuilder builder = null;
		OutputStream os = null;
		BufferedWriter writer = null;

		// Runs before the connection is opened so the keep-alive property is in place when the
		// connection is created.
		configureKeepAlive();

		// A null URL returns null at once, without logging or opening anything.
		if (null != pUrl) {
			try {
				TrackerLogger.log(0, "request url: " + pUrl);
				URL url = new URL(pUrl);
				// The cast needs an https URL; an http URL gives a plain HttpURLConnection, and
				// the ClassCastException ends in the Throwable handler, returning null.
				conn = (HttpsURLConnection) url.openConnection();

				try {
					SSLContext sc = SSLContext.getInstance("TLS");
					// Null key and trust managers make the context use the installed defaults.
					sc.init(null, null, new SecureRandom());
					conn.setSSLSocketFactory(sc.getSocketFactory());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					// If building the context fails, the request still goes ahead with the
					// connection's own default socket factory.
					TrackerLogger.log(3,
							"NoSuchAlgorithmException : " + e.getMessage());
				} catch (KeyManagementException e) {
					e.printStackTrace();
					TrackerLogger.log(3,
							"KeyManagementException : " + e.getMessage());
				} catch (Exception e) {
					TrackerLogger.log(3, "Exception : "
							+ e.getMessage());
				}

				// The tag is sent Base64-encoded in the "Auth" header.
				if (pWorkerThreadTag != null) {
					String assetKey = Base64.encodeToString(
							pWorkerThreadTag.getBytes(), Base64.DEFAULT);
					TrackerLogger.log(0,
							"getHttpsJsonResponse assetKey set");
					conn.setRequestProperty("Auth", assetKey);
				}
				// The read timeout is fixed at 60000 ms whatever is passed; only the connect
				// timeout follows the parameter.
				conn.setReadTimeout(1000 * 60);
				// timeout is in seconds: 15 becomes 15000 ms, while 0 or a negative value falls
				// back to 60000 ms.
				if(timeout>0)
					conn.setConnectTimeout(1000 * timeout);
				else
					conn.setConnectTimeout(1000 * 60);
				conn.setRequestProperty("Content-Type",
						"application/json");
				conn.setRequestProperty("Accept", "application/json");
				conn.setRequestMethod(pRequestType);
				conn.setDoInput(true);
				conn.setUseCaches(true);
				// A body is written only for POST or PUT with non-null data; data passed with GET
				// is ignored, and a POST with null data sends no body.
				if (pRequestType.equalsIgnoreCase("POST")
						|| pRequestType.equalsIgnoreCase("PUT")) {
					if (null != pData) {
						conn.setDoOutput(true);
						os = conn.getOutputStream();
						writer = new BufferedWriter(new OutputStreamWriter(os,
								"UTF-8"));
						// Getting the output stream already opens the connection, so the later
						// connect() adds nothing in that case.
						writer.write(pData);
						writer.flush();
						writer.close();
						os.close();
					}
				}
				conn.connect();
				retVal = new HttpResponse();
				// getResponseCode waits for the server's reply; a failure here, such as a timeout,
				// is an IOException and leads to a null return.
				retVal.statusCode = conn.getResponseCode();

				TrackerLogger.log(1, "Response code: "
						+ retVal.statusCode);

				// error responses carry their body on the error stream
				InputStream is;
				if (retVal.statusCode >= 400) {
					is = conn.getErrorStream();
				} else {
					is = conn.getInputStream();
				}

				// getErrorStream returns null when the server sent no error body, so a response
				// can carry a status code with body left null.
				if (null == is) {
					TrackerLogger.log(3, "Request error");
				} else {
					builder = new StringBuilder();
					// Without a charset, InputStreamReader decodes with the platform default.
					br = new BufferedReader(new InputStreamReader(is));
					// Reads in 1024-char chunks and appends only the count actually read: a
					// 2500-char reply arrives as 1024, 1024 and 452.
					char[] tempBuffer = new char[1024];
					int bytesRead;
					while ((bytesRead = br.read(tempBuffer)) != -1) {
						builder.append(tempBuffer, 0, bytesRead);
					}
					TrackerLogger
					.log(1,
							"Response data SyncHttpClient getHttpsJsonResponse: "
									+ builder.toString());
					retVal.body = builder.toString();
				}
			} catch (MalformedURLException muex) {
				TrackerLogger.log(3, "MalformedURLException: "
						+ muex.getMessage());
				TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
				// Every handler returns null, so the caller can tell which error happened only
				// from the log.
				return null;
			} catch (ProtocolException pex) {
				TrackerLogger.log(3, "ProtocolException: "
						+ pex.getMessage());
				return null;
			} catch (IOException ioex) {
				TrackerLogger.log(3, "IOException: "
						+ ioex.getMessage());
				return null;
			} catch (Throwable t) {
				TrackerLogger.log(3, "Throwable: "
						+ t.getMessage());
				return null;
			} finally {
				// Runs on success and after each handled error; each cleanup step is guarded
				// separately so one failing does not skip the other.
				try {
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e) {
					TrackerLogger.log(3,
							"Conn.disconnect Exception: " + e.getMessage());
				}
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					TrackerLogger.log(3, "IOException: "
							+ e.getMessage());
				} catch (Exception e) {
					TrackerLogger.log(3, "Exception: "
							+ e.getMessage());
				}
			}
		} else {
			return null;
		}
		// Reached only on success, with statusCode set and body set unless the response stream was
		// null.
		return retVal;
	}
	
	
	/**
	 * Turns off HTTP keep-alive for the whole process, but only below API level FROYO; on newer
	 * levels the property is left untouched.
	 */
	static void configureKeepAlive(){   
	        try {   
	            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	                System.setProperty("http.keepAlive", "false");   
	            }
	        } catch (Exception e) {
	        }   
	          
	    }
	

	/**
	 * Sends HTTP Post request and Receives HTTP Response JSON
	 * 
	 */

	public static HttpResponse post(String pUrl, String pPostData, int timeout) {
		HttpResponse httpResponse = null;
		try {
			// As with get, a null result means the request could not be built or completed.
			httpResponse = sendHttpRequest("POST", pUrl, pPostData, timeout);
		} catch (Exception e) {
		}
		return httpResponse;
	}

	/**
	 * Same steps as sendHttpsRequest minus the TLS context and Auth header, and with no null-URL
	 * check: a null pUrl is left to the URL constructor and ends in a null return.
	 */
	private static HttpResponse sendHttpRequest(String pRequestType,
			String pUrl, String pData,int timeout) {
		HttpResponse retVal = null;
		HttpURLConnection conn = null;
		BufferedReader br = null;
		StringBuilder builder = null;
		OutputStream os = null;
		BufferedWriter writer = null;

		
		configureKeepAlive();
		TrackerLogger.log(0, "request url: " + pUrl);
			
		try {
			URL url = new URL(pUrl);
			// An https URL also passes this cast, since HttpsURLConnection extends
			// HttpURLConnection, but it then gets default TLS settings and no Auth header.
			conn = (HttpURLConnection) url.openConnection();

			if(timeout>0)
				conn.setConnectTimeout(1000 * timeout);
			else
				conn.setConnectTimeout(1000 * 60);
			
			conn.setReadTimeout(1000 * 60);
			
			conn.setRequestProperty("Content-Type",
					"application/json");
			conn.setRequestProperty("Accept", "application/json");

			conn.setRequestMethod(pRequestType);
			conn.setDoInput(true);
			conn.setUseCaches(true);
			if (pRequestType.equalsIgnoreCase("POST")
					|| pRequestType.equalsIgnoreCase("PUT")) {
				if (null != pData) {
					conn.setDoOutput(true);

					os = conn.getOutputStream();
					writer = new BufferedWriter(new OutputStreamWriter(os,
							"UTF-8"));
					writer.write(pData);
					writer.flush();
					writer.close();
					os.close();
				}
			}
			retVal = new HttpResponse();
			retVal.statusCode = conn.getResponseCode();
			TrackerLogger.log(1, "Response code: "
					+ retVal.statusCode);

			// error responses carry their body on the error stream
			InputStream is;
			// For example, a 404 reads getErrorStream while a 200 reads getInputStream.
			if (retVal.statusCode >= 400) {
				is = conn.getErrorStream();
			} else {
				is = conn.getInputStream();
			}

			if (null == is) {
				TrackerLogger.log(3, "Request error");
			} else {
				builder = new StringBuilder();
				br = new BufferedReader(new InputStreamReader(is));
				char[] tempBuffer = new char[1024];
				int bytesRead;
				while ((bytesRead = br.read(tempBuffer)) != -1) {
					builder.append(tempBuffer, 0, bytesRead);
				}
				TrackerLogger
				.log(1,
						"Response data SyncHttpClient: "
								+ builder.toString());
				// body holds the full text for success and error statuses alike; callers tell them
				// apart by statusCode.
				retVal.body = builder.toString();
			}
		} catch (MalformedURLException muex) {
			TrackerLogger.log(3, "MalformedURLException: "
					+ muex.getMessage());
			TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
			return null;
		} catch (ProtocolException pex) {
			TrackerLogger.log(3, "ProtocolException: "
					+ pex.getMessage());
			return null;
		} catch (IOException ioex) {
			TrackerLogger.log(3, "IOException: "
					+ ioex.getMessage());
			return null;
		} catch (Throwable t) {
			TrackerLogger.log(3, "Throwable: "
					+ t.getMessage());
			return null;
		} finally {
			try {
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				TrackerLogger.log(3,
						"Conn.disconnect Exception: " + e.getMessage());
			}
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				TrackerLogger.log(3, "IOException: "
						+ e.getMessage());
			} catch (Exception e) {
				TrackerLogger.log(3, "Exception: "
						+ e.getMessage());
			}
		}
		// retVal is null only when a handler returned early, so a non-null result always has
		// statusCode set.
		return retVal;
	}

}
