/*
 * Checks the contact screen opened from the custom marathon card: both call buttons open the
 * dialer with their number, and each click also makes a request that fails here and is only
 * logged. Before each test the default ProxySelector is replaced, so requests to one outside host
 * go through a local port where nothing listens while other hosts use the previous selector. The
 * test delivers a configuration that makes the home grid show a UtrechtMarathonCard and opens the
 * contact screen from it. It then grants location permissions and feeds a GPS fix before building
 * that screen. After the test the selector and the event configuration are put back.
 */
package com.dornevik.eventapp.homescreen.cards.customcards.UtrechtMarathon;

import static com.dornevik.eventapp.homescreen.HomeScreen.deliver;
import static com.dornevik.eventapp.homescreen.HomeScreen.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.widget.GridLayout;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.homescreen.EventTileType;
import com.dornevik.eventapp.homescreen.HomeScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import nl.jalnedex.projectx.events.R;

public class ContactActivityTest extends AppTestBase {
    private EventConfigurationModel original;
    /**
     * Selector in place before the test; the replacement passes other hosts to it, and restore
     * sets it back.
     */
    private ProxySelector proxySelector;

    @Before
    public void keepConfig() throws IOException {
        original = ConfigManager.getInstance().getEventConfigurationModel();
        // The alarm post goes to an outside service: here it goes to a closed local port instead,
        // so it fails as it must when that service cannot be had.
        int closedPort;
        // Port 0 lets the system pick a free port; try-with-resources closes the socket when the
        // block ends, so the port number is known but nothing listens on it and connections are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort));
        proxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only that one host is sent to the closed port; every other URI is answered by
                // the saved selector.
                return uri.getHost().equals("api.24coms.com") ? Collections.singletonList(nowhere) : proxySelector.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void restore() {
        ProxySelector.setDefault(proxySelector);
        ConfigManager.getInstance().tryPostConfigModelToBus(original);
    }

    @Test
    public void emergencyCardOpensTheDialerAfterPostingThePosition() throws Exception {
        MainActivity home = HomeScreen.start();
        EventConfigurationModel utrecht = HomeScreen.newerConfig();
        // The test relies on id 1618 together with a WebContent tile titled "112" making a
        // UtrechtMarathonCard appear in the grid; the wait below fails if none shows up.
        utrecht.Configuration.Id = 1618;
        for (EventConfigurationModel.EventTileSummary tile : utrecht.Tiles) {
            if (tile.Type == EventTileType.WebContent) tile.Title = "112";
        }
        deliver(utrecht);
        GridLayout grid = home.findViewById(R.id.event_home_grid_layout);
        // One-element array because the lambda can only capture effectively final locals but must
        // hand the found view out.
        View[] card = new View[1];
        waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (grid.getChildAt(i) instanceof UtrechtMarathonCard) card[0] = grid.getChildAt(i);
            }
            return card[0] != null;
        });

        card[0].performClick();
        Intent contact = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());

        EventApp app = EventApp.getApp();
        // Permissions and a fix are set before the contact screen is built, so a position is
        // already available when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.0907);
        fix.setLongitude(5.1214);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // Built with the intent that the card click started, so the screen receives the same
        // extras as it would in the app.
        ContactActivity page = Robolectric.buildActivity(ContactActivity.class, contact).setup().get();
        page.findViewById(R.id.activity_utrecht_marathon_contact_emergency_services).performClick();
        assertEquals("android.intent.action.DIAL tel:112", started(page));
        page.findViewById(R.id.activity_utrecht_marathon_contact_organisatie).performClick();
        assertEquals("android.intent.action.DIAL tel:+31200000000", started(page));

        // Each post fails here, and a failure is only logged.
        waitFor(() -> ShadowLog.getLogsForTag("ContactActivity").stream().filter(log -> log.type == Log.ERROR).count() == 2);
    }
}
