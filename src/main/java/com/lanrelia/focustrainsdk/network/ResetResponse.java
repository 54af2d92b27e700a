/*
 * Carries an error code and an error message as public fields.
 */
package com.lanrelia.focustrainsdk.network;

public class ResetResponse {
    public int error_code;
    public String error_message;
}
