/*
 * Immutable handler result: HTTP status, content type and body bytes, stored as given.
 */
package de.cm.osm2po.service;

public final class ServiceResponse {

    public final int httpCode;
    /** null sends the body as an attachment. */
    public final String mimeType;
    public final byte[] responseBody;

    public ServiceResponse(int httpCode, String mimeType, byte[] responseBody) {
        this.httpCode = httpCode;
        this.mimeType = mimeType;
        this.responseBody = responseBody;
    }
}
