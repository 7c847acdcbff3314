/*
 * Lists each service error with a fixed number, its HTTP status and one message format per
 * language. getMessage fills the format for the chosen language with the given arguments.
 */
package de.cm.osm2po.service.errors;

/**
 * Each error has its number, its HTTP code and a message format (%s for the arguments) per
 * LangEnum, in the order of LangEnum.
 */
public enum ErrorEnum {

    ERR_UNEXPECTED_EXCEPTION(1, 500,
            "Unexpected error: %s",
            "Unerwarteter Fehler: %s"),
    ERR_PARAMETER_INVALID(2, 400,
            "Parameter '%s' is invalid: %s",
            "Parameter '%s' ist ung\u00fcltig: %s"),
    ERR_HTTP_METHOD_NOT_ALLLOWED(3, 405,
            "HTTP method %s not allowed",
            "HTTP-Methode %s nicht erlaubt"),
    ERR_TOO_MANY_HEAVY_REQUESTS(4, 503,
            "Too many heavy requests. Please try again later",
            "Zu viele aufw\u00e4ndige Anfragen. Bitte sp\u00e4ter erneut versuchen"),
    ERR_UNAUTHORIZED(5, 401,
            "Unauthorized",
            "Nicht berechtigt"),
    ERR_RATELIMIT_EXCEEDED(6, 429,
            "Rate limit exceeded",
            "Anfragelimit \u00fcberschritten"),
    ERR_ACCOUNT_EXPIRED(7, 403,
            "Account expired",
            "Zugang abgelaufen"),
    ERR_DOWN_MAINTENANCE(8, 503,
            "Service down for maintenance",
            "Dienst wegen Wartung nicht verf\u00fcgbar"),
    ERR_TSP_NOT_FOUND(9, 404,
            "No round trip found",
            "Keine Rundreise gefunden"),
    ERR_ROUTE_NOT_FOUND(10, 404,
            "No route found",
            "Keine Route gefunden");

    /**
     * An id that is kept separate from the ordinal, so reordering the constants does not change
     * it.
     */
    public final int number;
    public final int httpCode;
    /**
     * Indexed by LangEnum ordinal, so every constant needs one format per language in LangEnum's
     * order; a missing one makes getMessage throw ArrayIndexOutOfBoundsException.
     */
    private final String[] messages;

    ErrorEnum(int number, int httpCode, String... messages) {
        this.number = number;
        this.httpCode = httpCode;
        this.messages = messages;
    }

    public String getMessage(LangEnum lang, Object... args) {
        // Example: ERR_PARAMETER_INVALID with "pos" and "x" in EN gives "Parameter 'pos' is
        // invalid: x"; too few arguments make String.format throw.
        return String.format(messages[lang.ordinal()], args);
    }
}
