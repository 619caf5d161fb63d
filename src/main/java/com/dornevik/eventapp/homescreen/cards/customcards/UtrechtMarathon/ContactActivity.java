/*
 * Shows two buttons on a contact page, and a tap on either one queues a POST and then opens the
 * phone dialer with the number for that type. The POST reports an alarm type together with the
 * device's last known GPS coordinates. onCreate starts GPS tracking and checks location
 * permission, requesting it when it is missing. onRequestPermissionsResult reads the location once
 * both fine and coarse location are granted. The report itself rereads the location at tap time,
 * so mLocation always holds whatever was read last.
 */
package com.dornevik.eventapp.homescreen.cards.customcards.UtrechtMarathon;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ApiCallback;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class ContactActivity extends BaseActivity
{
    private Button btnContactEmergencyServices;
    private Button btnContactOrganisatie;

    /**
     * Last GPS fix read from the app's location manager; it is null until a read succeeds, and a
     * null value at tap time means no report is sent.
     */
    private Location mLocation;
    /**
     * Alarm type values sent as ContactModel.alarm; the click handlers pass the same numbers as
     * literals, 1 for emergency and 2 for organisation.
     */
    public final static int TYPE_EMERGENCY = 1;
    public final static int TYPE_ORGANISATION = 2;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utrecht_marathon_contact_page);
        EventApp.getApp().startGpsTracking(this);

        // With permission already held, the last fix is read at once; otherwise the read waits for
        // onRequestPermissionsResult.
        if (PermissionsManager.hasGPSPermissions(this))
        {
            mLocation = EventApp.getApp().getLocationManager().getLastKnownLocation("gps");
        }
        else
        {
            PermissionsManager.requestGPSPermissions(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Calamiteiten nummer");
        }

        btnContactOrganisatie = (Button) findViewById(R.id.activity_utrecht_marathon_contact_organisatie);
        btnContactEmergencyServices = (Button) findViewById(R.id.activity_utrecht_marathon_contact_emergency_services);

        btnContactOrganisatie.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 2 equals TYPE_ORGANISATION, so this reports that alarm and then dials the second
                // number.
                startPhoneCallAndPerformApiCall(2);

            }
        });

        btnContactEmergencyServices.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startPhoneCallAndPerformApiCall(1);

            }
        });
    }


    /**
     * Sends the report before starting the dialer, but the report is asynchronous, so the dialer
     * opens without waiting for its result. Any type other than 1 takes the second number.
     */
    private void startPhoneCallAndPerformApiCall(int type)
    {

        PerformApiCall(type);
        if (type == 1)
        {
            // ACTION_DIAL only opens the dialer with the number filled in, so the user still
            // places the call and no call permission is needed.
            Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:112"));
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:+31200000000"));
            startActivity(intent);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only answers to the request made through PermissionsManager are handled; other request
        // codes are left to the superclass.
        if (requestCode == PermissionsManager.PERMISSIONS_REQUEST_CODE)
        {
            Log.i("Permissions", "Returned to activity");

            boolean fineLocation = false;
            boolean coarseLocation = false;

            // permissions and grantResults are parallel arrays, so index i pairs each permission
            // with its result.
            for (int i = 0; i < permissions.length; i++)
            {
                String permission = permissions[i];
                int result = grantResults[i];

                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && result == PackageManager.PERMISSION_GRANTED)
                {
                    fineLocation = true;
                }

                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && result == PackageManager.PERMISSION_GRANTED)
                {
                    coarseLocation = true;
                }
            }

            // Both must be granted; for example, coarse alone leaves mLocation unchanged.
            if (fineLocation && coarseLocation)
            {
                mLocation = EventApp.getApp().getLocationManager().getLastKnownLocation("gps");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Retrofit endpoint: Gson serialises the ContactModel body to JSON, and any response body is
     * accepted as a plain Object.
     */
    public interface APIInterface
    {
        @POST("/v1.0/anonymous")
        retrofit2.Call<Object> postCallDetails(@Body ContactModel contactModel);
    }

    /**
     * Builds a new Retrofit client on every tap and reads a fresh GPS fix into mLocation. Only
     * when a fix exists does it post alarm, latitude and longitude. On success it logs the
     * response's toString, and on failure it logs the throwable; the user sees neither.
     */
    private void PerformApiCall(int type)
    {
        String BASE_URL = "https://api.24coms.com";

        Retrofit retrofit = new Retrofit.Builder().baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create()).build();
        mLocation = EventApp.getApp().getLocationManager().getLastKnownLocation("gps");

        ContactModel contactModel = new ContactModel();
        contactModel.alarm = type;

        if (mLocation != null)
        {
            contactModel.latitude = mLocation.getLatitude();
            contactModel.longitude = mLocation.getLongitude();

            ApiCallback<Object> callBack = new ApiCallback<Object>()
            {
                @Override
                public void onSuccess(Object result)
                {
                    if (result != null)
                    {
                        Log.i("ContactActivity", result.toString());
                    }
                }

                @Override
                public void onFailure(Throwable t)
                {
                    if (t != null)
                    {
                        Log.e("ContactActivity", t.toString(), t);
                    }
                }
            };

            retrofit2.Call call = retrofit.create(APIInterface.class).postCallDetails(contactModel);

            // enqueue runs the request off the main thread and reports to the callback later; the
            // activity keeps no reference to the call and does not cancel it.
            call.enqueue(callBack);
        }


    }


}
