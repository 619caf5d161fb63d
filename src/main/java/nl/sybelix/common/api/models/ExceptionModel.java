/*
 * Holds four public fields, filled by the single constructor in argument order; any of them may be
 * null.
 */
package nl.sybelix.common.api.models;

/**
 * A crash report as posted to LogException.
 */
public class ExceptionModel {
    public String App;
    public String Version;
    public String StackTrace;
    public String Message;

    public ExceptionModel(String app, String version, String stackTrace, String message) {
        App = app;
        Version = version;
        StackTrace = stackTrace;
        Message = message;
    }
}
