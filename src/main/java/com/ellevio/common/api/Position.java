/*
 * Looks up the device's last known location and copies its coordinates into the static lat and lon
 * fields. request is the entry point: it takes the Context and a permission callback, and stops
 * with null when neither location permission is granted. It asks the network provider first and
 * falls back to GPS only when the network gave no fix. It returns null when both providers are
 * off, when no fix exists, or when an exception is caught.
 */
package com.ellevio.common.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ellevio.common.MzLog;

/**
 * Lint's missing-permission warning is suppressed because request only reaches
 * getLastKnownLocation after its own permission check.
 */
@SuppressLint("MissingPermission")
public class Position
{
    private Context mContext;
    private LocationManager locationManager;
    private Location location;
    /**
     * Static, so every Position instance shares these values; they stay 0 until a fix is found,
     * and setLocation skips null fixes, so they keep the last non-null coordinates afterwards.
     */
    public static double lat = 0;
    public static double lon = 0;
    public LocationChange locationChange;

    public Location request(Context context, LocationChange locationChange)
    {
        MzLog.d("########################################");
        MzLog.d("# Position : request");
        try
        {
            mContext = context;
            this.locationChange = locationChange;

            // The guard trips only when fine and coarse location are both denied, so either grant
            // is enough; below API 23 the check is skipped entirely.
            if (Build.VERSION.SDK_INT >= 23 &&
                    ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                MzLog.d("Position : not permission");
                // This uses the parameter, not the field; a null listener throws here, the catch
                // below logs it, and request returns null.
                locationChange.onPermissionSetting();
                return null;
            }


            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            // 현재 GPS 사용유무
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // 네트워크 사용유무
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers disabled no lookup runs, and control falls through to the final
            // return null.
            if (!isGPSEnabled && !isNetworkEnabled)
            {
                MzLog.d("########################################");
            }
            else
            {
                // Each lookup starts afresh, so an earlier call's fix is not returned again.
                location = null;
                // 네트워크 프로바이더에 의한 위치 접근
                if (isNetworkEnabled)
                {
                    MzLog.d("# Position : request ->isNetworkEnabled");
                    if (locationManager != null)
                    {
                        // getLastKnownLocation returns null when the provider has no cached fix;
                        // setLocation then leaves lat and lon unchanged.
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        setLocation();
                    }
                    else
                    {
                        MzLog.d("# locationManager is null");
                    }
                }

                // GPS 프로바이더에 의한 위치 접근
                if (isGPSEnabled)
                {
                    MzLog.d("# Position : request ->isGPSEnabled");
                    // GPS is consulted only when the network lookup gave null, so with both
                    // providers enabled a network fix wins even if GPS has a newer one.
                    if (location == null)
                    {
                        if (locationManager != null)
                        {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            setLocation();
                        }
                        else
                        {
                            MzLog.d("# locationManager is null");
                        }
                    }
                }
                MzLog.d("########################################");
                return location;
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a SecurityException from the provider, is logged and turns into
            // the null return below.
            MzLog.d("Location request : " + Log.getStackTraceString(e));
        }
        return null;
    }

    public void stopUsingGPS()
    {
        MzLog.d("########################################");
        MzLog.d("# Position : stopUsingGPS");
        MzLog.d("########################################");
        if (mContext != null)
        {
            if (Build.VERSION.SDK_INT >= 23 &&
                    ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                MzLog.d("Position : not permission");
                return;
            }
        }
    }


    /**
     * Reads the instance field location, so it must run right after each assignment to it; it
     * writes the shared static coordinates only for a non-null fix.
     */
    private void setLocation()
    {
        MzLog.d("########################################");
        MzLog.d("# Position : setLocation");
        if (location != null)
        {
            lat = location.getLatitude();
            lon = location.getLongitude();
            MzLog.d("# Position : getLatitude : " + lat);
            MzLog.d("# Position : getLongitude : " + lon);
        }
        MzLog.d("########################################");
    }

    /**
     * Called when neither location permission is granted, before request returns null.
     */
    public interface LocationChange
    {
        public void onPermissionSetting();
    }
}
