/*
 * Reports an uncaught exception to the server, backs up a run in progress, and then passes the
 * crash to the default handler that existed when this singleton was created. The report text
 * starts with the app name, version, Android level and user name, followed by the trace of the
 * exception and of each chained cause. It is sent through GeneralServiceApi.LogException without
 * waiting for the reply.
 */
package nl.jalnedex.core.app;

import android.os.Build;
import android.util.Log;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.TijdBackupManager;
import nl.jalnedex.core.api.service.GeneralServiceApi;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.ExceptionModel;
import nl.sybelix.common.api.models.GenericModel;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private BaseApplication app;
    private Thread.UncaughtExceptionHandler defaultUEH;
    private static DefaultExceptionHandler instance;

    private DefaultExceptionHandler(BaseApplication app) {

        // we need to store the app and the default exceptionhandler
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    /**
     * Later calls return the first instance and ignore their app argument; synchronized so two
     * threads cannot create two handlers.
     */
    public synchronized static DefaultExceptionHandler getInstance(BaseApplication app) {

        if (instance == null) {
            instance = new DefaultExceptionHandler(app);
        }

        return instance;
    }

    public void uncaughtException(Thread t, Throwable e) {

        Throwable throwable = e;

        Log.i("exception", "sending crash report");

        String stackTrace = "(" + app.getAppNaam() + ", Versie: " + app.getVersie() + ", Android versie: " + Build.VERSION.SDK_INT + ", gebruikersnaam: '" + app.getUserName() + "')\r\n\r\n";

        // Taken before the cause loop, so the message sent is that of the top-level exception, not
        // of a cause.
        String eMessage = throwable.getMessage();

        stackTrace += AppendStacktrace(throwable);

        // After this loop throwable is the innermost cause, and that object, not e, is what the
        // captured handler receives.
        while (throwable.getCause() != null) // there is a cause...
        {
            throwable = throwable.getCause();
            stackTrace += AppendStacktrace(throwable);
        }

        // send reports to server
        try {
            // Guards only building and enqueueing the report; a failed request is reported later
            // to onFailure, not to this catch.
            final ExceptionModel exceptionModel = new ExceptionModel(
                    app.getAppNaam(),
                    app.getVersie(),
                    stackTrace,
                    eMessage);


            GeneralServiceApi.LogException(exceptionModel, new ApiCallback<GenericModel>() {
                @Override
                public void onSuccess(GenericModel genericModel) {
                    if (genericModel.IsOk) {
                        Log.i("exception", "Logged exception");
                    }
                }

                @Override
                public void onFailure(Throwable error) {

                }
            });
        } catch (Exception ex) {
            Log.e("exception", "Error logging exception", ex);
        }

        // do backup if needed
        if (app.getRunData().isRunning()) {
            TijdBackupManager backupMan = new TijdBackupManager(app);
            backupMan.createBackup(false, false);
        }

        // hand over to the original handler, which usually ends the app
        defaultUEH.uncaughtException(t, throwable);
    }

    /**
     * Formats one throwable only, its class and message followed by one frame per line; the caller
     * walks the causes.
     */
    public String AppendStacktrace(Throwable throwable) {
        String stacktrace = "";

        stacktrace += throwable.getClass().getName() + ": " + throwable.getMessage() + "\n\n";

        for (int i = 0; i <= throwable.getStackTrace().length - 1; i++) {
            stacktrace += "\n" + throwable.getStackTrace()[i];
        }

        stacktrace += "\n\n";

        return stacktrace;
    }


}
