/*
 * Holds the name field parsed from the sponsor image JSON reply.
 */
package com.lanrelia.focustrainsdk.network;

public class SponsorImageResponse {

    public String name;
}
