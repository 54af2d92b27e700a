/*
 * Carries an authentication token as a single public string field.
 */
package com.lanrelia.focustrainsdk.network;

public class AuthResponse {
    public String token;
}
