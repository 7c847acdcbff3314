/*
 * Service error carrying an ErrorEnum and its arguments, so the message can be given in any
 * language and the HTTP status read from the error.
 */
package de.cm.osm2po.service.errors;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorEnum error;
    private final Object[] args;

    public ServiceException(ErrorEnum error, Object... args) {
        // The exception's own message is always English; getLocalizedMessage gives other
        // languages.
        super(error.getMessage(LangEnum.EN, args));
        this.error = error;
        this.args = args;
    }

    /**
     * A ServiceException keeps its error and arguments; anything else becomes
     * ERR_UNEXPECTED_EXCEPTION with the Throwable as argument.
     */
    public ServiceException(Throwable t) {
        // The arguments are taken from the wrapped exception as the same array object.
        this(t instanceof ServiceException ? ((ServiceException) t).error : ErrorEnum.ERR_UNEXPECTED_EXCEPTION,
                t instanceof ServiceException ? ((ServiceException) t).args : new Object[] {t.toString()});
        // Keeps the wrapped Throwable as cause, so its stack trace is preserved.
        initCause(t);
    }

    public ErrorEnum getError() {
        return error;
    }

    public int getNumber() {
        return error.number;
    }

    public int getHttpCode() {
        return error.httpCode;
    }

    public String getLocalizedMessage(LangEnum lang) {
        return error.getMessage(lang, args);
    }
}
