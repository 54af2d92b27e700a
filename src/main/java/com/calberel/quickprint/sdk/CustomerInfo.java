/*
 * Holds a customer's contact details plus a coupon code and affiliate notes, each set through
 * plain setters. toString renders only the first name, last name, email and phone as a JSON object
 * string, so the coupon code and affiliate notes are stored but never appear in that output. Each
 * contact field is added only when non-empty, and the key names are the constants below.
 */
package com.calberel.quickprint.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfo {
    private static final String KEY_CUSTOMER_FIRST_NAME = "firstName";
    private static final String KEY_CUSTOMER_LAST_NAME = "lastName";
    private static final String KEY_CUSTOMER_EMAIL = "email";
    private static final String KEY_CUSTOMER_PHONE = "phone";

    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mPhone;
    private String couponCode;

	private String affNotes;

	public String getCouponCode() {
		return couponCode;
	}

	/**
	 * Set coupon code, if any.
	 * @param couponCode
     */
	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public String getAffNotes() {
        return affNotes;
    }

    public void setAffNotes(String affNotes) {
        this.affNotes = affNotes;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String number) {
        mPhone = number;
    }

    @Override
    public String toString() {
        // If building the JSON fails, the default Object string is returned instead of throwing,
        // so toString always yields something printable.
        try {
            JSONObject customer = new JSONObject();

            // TextUtils.isEmpty treats null and "" alike, so both drop the key; with only phone
            // "555" set the result is {"phone":"555"}.
            if (!TextUtils.isEmpty(mFirstName)) {
                customer.put(KEY_CUSTOMER_FIRST_NAME, mFirstName);
            }

            if (!TextUtils.isEmpty(mLastName)) {
                customer.put(KEY_CUSTOMER_LAST_NAME, mLastName);
            }

            if (!TextUtils.isEmpty(mEmail)) {
                customer.put(KEY_CUSTOMER_EMAIL, mEmail);
            }

            if (!TextUtils.isEmpty(mPhone)) {
                customer.put(KEY_CUSTOMER_PHONE, mPhone);
            }


            // With every contact field empty this is "{}".
            return customer.toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }
}
