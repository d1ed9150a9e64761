/*
 * One queued tracking record whose fields mirror the columns of the tracker table.
 * buildFromSession fills the identity, device and time fields from a SessionObject; callers then
 * set page, event and purchase fields, and TrackerStore maps items to and from table rows through
 * the getters and setters.
 */
package com.mimeza.affleinapptracker.tracker;

import android.content.Context;
import android.util.Base64;

import com.mimeza.tracker.DeviceUtils;
import com.mimeza.affleinapptracker.OdinGenerator;

import org.json.JSONException;
import org.json.JSONObject;

import com.mimeza.tracker.TrackerLogger;

public class TrackerItem {
    /**
     * Row key in the tracker table; 0 until TrackerStore sets it from a stored row.
     */
    private long id;
    private String ad2cid;
    private String sessionId;
    private String page;
    private String pageDetail;
    private String event;
    private String publisher;
    private String subId;
    private String uniqueVisitorCookie;
    private String fingerprint;
    private String operator;
    private String networkType;
    private String version;
    private String odin;
    private String udid;
    private String timeIn;
    private String prevTimeIn;
    private String timeout;
    /**
     * Stored in a NOT NULL integer column; buildFromSession sets it to 1 or 0.
     */
    private int mode;
    /**
     * Defaults to "app" for new items and is replaced by the stored value when a row is read back.
     */
    private String source = "app";
    private String pEvent;
    private String pTid;
    private int pQty;
    private String pAmount;
    private String pCurrency;
    private String prevPage;
    /**
     * Kept as parsed JSON and stored as its toString text.
     */
    private JSONObject extraParams;
    /**
     * Defaults to "0" so new items carry a value for the timespent column.
     */
    private String timeSpent = "0";

    public String getPrevPage() {
		return prevPage;
	}

    public JSONObject getExtraParams() {
        return extraParams;
    }

    public String getTimeout() {
		return timeout;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setId(long id) {
        this.id = id;
    }
	
	/**
	 * A null session leaves every field untouched. The server-issued session id goes into ad2cid
	 * and the locally built session key into sessionId. An exception is logged and stops filling,
	 * so fields after the failing call keep their previous values.
	 */
	public void buildFromSession(SessionObject session) {
		try {
			if (session != null) {
				Context context = session.getContext();
				ad2cid = session.getSessionId();
				sessionId = session.getSessionKey();
				publisher = session.getPublisher();
				subId = session.getSubId();
				uniqueVisitorCookie = session.getUniqueVisitorCookie();
				fingerprint = session.getFingerprint();
				operator = DeviceUtils.getOperator(context);
	            networkType = DeviceUtils.getNetworkType(context);
	            version = DeviceUtils.getVersion(context);
                // odin here comes from OdinGenerator, while SessionObject took the value for its
                // key from TrackerPrefs.
                odin = OdinGenerator.getOdin(context);
		        try {
                    // Base64.DEFAULT wraps long output and ends it with a
                    // newline; trim removes only the trailing one. A failure, such as a null udid,
                    // leaves udid unset.
                    byte[] encodedBytes = Base64.encode(DeviceUtils.getUdid(context).getBytes(), Base64.DEFAULT);
                    udid = new String(encodedBytes).trim();
                } catch (Exception ignored) {
                }

				// Mode is 1 when DeviceUtils.isModeEnabled returns true, else 0.
				if (DeviceUtils.isModeEnabled(context)) {
					mode = 1;
				} else {
					mode = 0;
				}
				
	            // Page times are stored as decimal strings of milliseconds and timeout starts
	            // equal to timeIn, e.g. page time 800 and previous 500 give timeIn "800", timeout
	            // "800", prevTimeIn "500".
	            timeIn = "" + session.getPageTime();
	            timeout = timeIn;
	            prevTimeIn = "" + session.getPreviousPageTime();
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "buildObjectOnSession Exception: " + e.getMessage());
		}
    }

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

    public String getTimeSpent() {
		return timeSpent;
	}

	public void setPQty(int pQty) {
		this.pQty = pQty;
	}

	public void setTimeSpent(String timeSpent) {
		this.timeSpent = timeSpent;
	}

	public String getAd2cid() {
		return ad2cid;
	}

	public void setPageDetail(String pageDetail) {
        this.pageDetail = pageDetail;
    }

    public void setAd2cid(String ad2cid) {
		this.ad2cid = ad2cid;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public int getMode() {
		return mode;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getOdin() {
		return odin;
	}

	public void setOdin(String odin) {
		this.odin = odin;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getPageDetail() {
		return pageDetail;
	}

    public void setPrevTimeIn(String prevTimeIn) {
        this.prevTimeIn = prevTimeIn;
    }

	public String getPrevTimeIn() {
		return prevTimeIn;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getPublisher() {
		return publisher;
	}

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public String getSubId() {
        return subId;
    }

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setTimeIn(String timeIn) {
		this.timeIn = timeIn;
	}

	public String getTimeIn() {
		return timeIn;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public String getUdid() {
		return udid;
	}

	public void setUniqueVisitorCookie(String uniqueVisitorCookie) {
		this.uniqueVisitorCookie = uniqueVisitorCookie;
	}

	public String getUniqueVisitorCookie() {
		return uniqueVisitorCookie;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public long getId() {
        return id;
    }

	public void setSource(String source) {
		this.source = source;
	}
	
	public String getSource() {
		return source;
	}

	public void setPEvent(String pEvent) {
		this.pEvent = pEvent;
	}

	public void setPAmount(String pAmount) {
		this.pAmount = pAmount;
	}

	public void setPTid(String pTid) {
		this.pTid = pTid;
	}

	public String getPEvent() {
		return pEvent;
	}

	public String getPTid() {
		return pTid;
	}

	public void setPrevPage(String prevPage) {
		this.prevPage = prevPage;
	}

	public int getPQty() {
		return pQty;
	}

	/**
	 * A null currency is ignored so an earlier value is kept; for a fresh item the field therefore
	 * stays null.
	 */
	public void setPCurrency(String pCurrency) {
		if (pCurrency != null)
			this.pCurrency = pCurrency;
	}

	public String getPAmount() {
		return pAmount;
	}

    /**
     * Null input keeps the current object, and text that is not a JSON object is logged and also
     * keeps it; e.g. "{\"a\":1}" becomes an object with key a.
     */
    public void setExtraParams(String extraParams) {
        if (extraParams != null) {
            try {
                this.extraParams = new JSONObject(extraParams);
            } catch (JSONException e) {
                TrackerLogger.log(3, e.getMessage());
            } catch (Exception e) {
            }
        }
    }

	public String getPCurrency() {
		return pCurrency;
	}
}
