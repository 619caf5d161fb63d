/*
 * Asks for the same event's tracks twice and expects a failure both times, so an error answer is
 * never stored and served as a success.
 */
package nl.sybelix.common.api;

import static org.junit.Assert.assertTrue;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.api.EventInfoServiceApi;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class CacheInterceptorTest extends AppTestBase {

    /** An error answer to a cached request reaches the caller as a failure and is not kept: asking again fails again. */
    @Test
    public void anErrorAnswerIsAFailureAndIsNotCached() throws Exception {
        // The second pass is the one that shows nothing was cached from the first.
        for (int attempt = 0; attempt < 2; attempt++) {
            AtomicReference<Object> outcome = new AtomicReference<>();
            EventInfoServiceApi.GetEventTracks(9999, new ApiCallback<EventRacesModel>() {
                @Override
                public void onSuccess(EventRacesModel model) {
                    outcome.set("success");
                }

                @Override
                public void onFailure(Throwable t) {
                    outcome.set(t);
                }
            });
            // The callback may arrive later, so the AtomicReference holds the outcome and waitFor
            // polls until one of the callbacks has set it.
            waitFor(() -> outcome.get() != null);
            // The outcome's text is the assertion message, so a wrong result reads as "success".
            assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof Throwable);
        }
    }
}
