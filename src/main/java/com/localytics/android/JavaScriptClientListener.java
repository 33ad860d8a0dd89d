package com.localytics.android;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * JavaScriptClientListener passes calls from JavaScript to the WebView, to be applied to the
 * containing app.
 * JavaScriptClientListener returns calls from the WebView, to be passed to JavaScript for handling.
 */
interface JavaScriptClientListener
{
    // WebView passing data to containing app.
    // Close
    void close();
    // Click
    void tagClickEvent(String url);
    // Close Url
    void navigate(String url);
    // Event
    void tagEvent(String eventName, String attributeKey, String attributeValue);
    // Custom Dimension
    void setCustomDimension(long dimension, String value);
    // Profile Attribute
    void setProfileAttribute(String key, String value, String scope);
    /**
     * Deletion takes no value; the other profile attribute calls pass the value as a String,
     * including for increment and decrement.
     */
    void deleteProfileAttribute(String key, String scope);
    void addProfileAttributesToSet(String key, String value, String scope);
    void removeProfileAttributesFromSet(String key, String value, String scope);
    void incrementProfileAttribute(String key, String value, String scope);
    void decrementProfileAttribute(String key, String value, String scope);

    // Customer info
    void setCustomerEmail(final String email);
    void setCustomerFirstName(final String firstName);
    void setCustomerLastName(final String lastName);
    void setCustomerFullName(final String fullName);

    // WebView calling to containing app for data.
    @NonNull
    JSONObject getCustomDimensions();
    /**
     * These getters are annotated non-null, so implementations must return an object, never null.
     */
    @NonNull
    JSONObject getAttributes();
    @NonNull
    JSONObject getIdentifiers();
    @NonNull
    JSONObject getCampaign();
}
