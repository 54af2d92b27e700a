/*
 * Holds a username and password; the login argument becomes username.
 */
package com.lanrelia.focustrainsdk.network;

class AuthRequest {

    private String password;
    private String username;

    AuthRequest(String login, String password) {
        this.password = password;
        this.username = login;
    }
}
