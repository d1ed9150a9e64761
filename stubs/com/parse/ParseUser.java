/*
 * Stand-in for the Parse sign-in service's user (com.parse:parse-android 1.10.3 is served but
 * talks only to its retired hosted endpoint, with no setting to point it at this machine). It
 * keeps the users it is given in memory, in the app process: sign up with a unique user name and
 * email, log in with a password check, a password-reset request for a known email, fields that
 * save() writes back, the current user and log out. The password is never a readable field.
 */
package com.parse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ParseUser {

    /** The saved users by object id, as the service holds them. */
    private static final Map<String, ParseUser> users = new LinkedHashMap<>();
    private static ParseUser current;

    private final Map<String, Object> fields = new HashMap<>();
    private String objectId;
    private String password;

    public static ParseUser logIn(String username, String password) throws ParseException {
        ParseUser saved = find("username", username);
        if (saved == null || !saved.password.equals(password)) {
            throw new ParseException("invalid login parameters");
        }
        current = saved.copy();
        return current;
    }

    /**
     * The user is kept only in this process, unlike the real SDK, which keeps the signed-in user
     * on disk across restarts.
     */
    public static ParseUser getCurrentUser() {
        return current;
    }

    public static void logOut() {
        current = null;
    }

    /** The service would mail a reset link; here it only has to know the email. */
    public static void requestPasswordReset(String email) throws ParseException {
        if (find("email", email) == null) {
            throw new ParseException("no user found with email " + email);
        }
    }

    private static ParseUser find(String key, String value) {
        for (ParseUser user : users.values()) {
            if (value != null && value.equalsIgnoreCase(user.getString(key))) {
                return user;
            }
        }
        return null;
    }

    /**
     * A missing user name or password is not checked here, unlike the real SDK, which rejects
     * sign-up without them.
     */
    public void signUp() throws ParseException {
        if (find("username", getUsername()) != null) {
            throw new ParseException("username already taken: " + getUsername());
        }
        if (find("email", getString("email")) != null) {
            throw new ParseException("email address already taken: " + getString("email"));
        }
        objectId = UUID.randomUUID().toString();
        users.put(objectId, copy());
        current = this;
    }

    public void save() throws ParseException {
        ParseUser saved = users.get(objectId);
        if (saved == null) {
            throw new ParseException("object not found for update");
        }
        saved.fields.clear();
        saved.fields.putAll(fields);
        saved.password = password;
    }

    private ParseUser copy() {
        ParseUser user = new ParseUser();
        user.objectId = objectId;
        user.password = password;
        user.fields.putAll(fields);
        return user;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        fields.put("username", username);
    }

    public void setEmail(String email) {
        fields.put("email", email);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void put(String key, Object value) {
        if ("password".equals(key)) {
            setPassword((String) value);
        } else {
            fields.put(key, value);
        }
    }

    public void remove(String key) {
        fields.remove(key);
    }

    public boolean has(String key) {
        return fields.containsKey(key);
    }

    public String getString(String key) {
        Object value = fields.get(key);
        return value instanceof String ? (String) value : null;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(fields.get(key));
    }

    public int getInt(String key) {
        Object value = fields.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
