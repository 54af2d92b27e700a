/*
 * Wraps one mail address string, set once by the constructor.
 */
package com.lanrelia.focustrainsdk.network;

class ResetRequest {
    private String mail;

    ResetRequest(String mail) {
        this.mail = mail;
    }
}
