/*
 * Answers three page actions: locate for a single fix, startLocate for continuous fixes, and
 * stopLocate. Each action is posted to the WebView's thread. There it checks the coarse and fine
 * location permissions, removes any earlier listeners, and stores the mode, minimum distance and
 * page callback name in shared fields. It then registers with the first enabled provider, trying
 * GPS, then network, then passive. With GPS, the first satellite status event counts satellites
 * with a signal and switches to another provider if too few are usable. Each fix is posted back
 * and handed to the page as callback(true, latitude, longitude).
 */
package org.syvarel.hybridx.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.HybridViewBridge.BridgeHost;

import pub.devrel.easypermissions.EasyPermissions;

public class LocationPlugin extends NativeHandler implements GpsStatus.Listener, LocationListener {
    /**
     * True after startTracking and false after locate. reportLocation reads it to decide whether
     * to unregister after the first fix and whether to keep the page function defined.
     */
    private boolean continuous;
    /**
     * Minimum distance in metres between updates, passed to requestLocationUpdates.
     * onGpsStatusChanged reuses it when it re-registers with another provider, so a fallback keeps
     * the same distance.
     */
    private float minDistance;
    /**
     * Name of a page-global function, spliced unquoted into every script. A null or empty name
     * means no script is run. locate and startTracking share this field, so a later call replaces
     * the earlier callback.
     */
    private String callbackName;

    /**
     * Makes the satellite count run once per GPS request. It is reset each time GPS is chosen as
     * the provider.
     */
    private boolean satelliteChecked;

    public LocationPlugin(Activity activity, WebView webView, BridgeHost host) {
        super(activity, webView, host);
    }

    /**
     * Calls callbackName(false) on the page, then sets it to undefined there. The typeof check
     * makes this do nothing if the page has no such function.
     */
    private void invokeFailCallback() {
        String script = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();", callbackName, callbackName, callbackName);
        webView.evaluateJavascript(script, null);
    }

    @Override
    public String syncHandle(String action, JSONObject params) {
        // This handler has no synchronous actions, so every call returns null.
        return null;
    }

    @Override
    public void asyncHandle(String action, JSONObject params) {
        // Unknown actions are ignored. stopLocate is the only action that runs without params,
        // because it needs none.
        if ("locate".equals(action)) {
            if (params == null) {
                return;
            }
            postLocate(optCallback(params, "callback"));
        } else if ("startLocate".equals(action)) {
            if (params == null) {
                return;
            }
            // The value is cast to float. startTracking raises anything below 1 metre to 1.
            float accuracy = (float) params.optDouble("accuracy");
            String callback = optCallback(params, "callback");
            postStartTracking(accuracy, callback);
        } else if ("stopLocate".equals(action)) {
            postStopTracking();
        }
    }

    private void postLocate(String callback) {
        if (webView == null) {
            return;
        }
        // Posting moves the work onto the WebView's UI thread. If webView is null, the request is
        // dropped and the page gets no callback.
        webView.post(() -> locate(callback));
    }

    private void postStartTracking(float accuracy, String callback) {
        if (webView == null) {
            return;
        }
        webView.post(() -> startTracking(accuracy, callback));
    }

    private void postStopTracking() {
        if (webView == null) {
            return;
        }
        webView.post(this::stopTracking);
    }

    private void locate(String callback) {
        if (activity == null) {
            return;
        }

        String[] permissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // If either permission is missing, the permission request is shown with request code 1 and
        // the method returns without calling the page. The page has to call locate again once
        // permission is granted.
        if (!EasyPermissions.hasPermissions(activity, permissions)) {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.perm_location_needed), 1, permissions);
            return;
        }

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }

        // The same listener object serves every request. Removing it first stops an earlier locate
        // or startTracking from delivering fixes under the new callback and mode.
        lm.removeGpsStatusListener(this);
        lm.removeUpdates(this);
        continuous = false;
        // A one-shot request uses a fixed 1000 m distance, and the GPS fallback reuses it too.
        minDistance = 1000;
        callbackName = callback;

        // Providers are tried in the order GPS, network, passive. Only GPS also registers the
        // satellite status listener.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            satelliteChecked = false;
            lm.addGpsStatusListener(this);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, minDistance, this);   // Min time: 1s
        } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, minDistance, this);
        } else if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, minDistance, this);
        } else {
            // Locate fail
            if (callbackName != null && !callbackName.isEmpty()) {
                // The failure is reported straight away as callback(false), and the page function
                // is then cleared.
                String script = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();", callbackName, callbackName, callbackName);
                webView.evaluateJavascript(script, null);
            }
        }
    }

    /**
     * Tracking runs only while its page lives, so it needs the foreground location permissions
     * alone, as locate does.
     */
    private void startTracking(float accuracy, String callback) {
        if (activity == null) {
            return;
        }

        String[] permissions = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        if (!EasyPermissions.hasPermissions(activity, permissions)) {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.perm_location_needed), 1, permissions);
            return;
        }

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }

        lm.removeGpsStatusListener(this);
        lm.removeUpdates(this);
        continuous = true;
        minDistance = accuracy;
        // For example, accuracy 0 or 0.5 becomes 1 m, while 20 stays 20 m.
        if (minDistance < 1) {
            minDistance = 1;
        }
        callbackName = callback;
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            satelliteChecked = false;
            lm.addGpsStatusListener(this);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, minDistance, this);   // Min time: 1s
        } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, minDistance, this);
        } else if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, minDistance, this);
        } else {
            // Locate fail
            if (callbackName != null && !callbackName.isEmpty()) {
                String script = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();", callbackName, callbackName, callbackName);
                webView.evaluateJavascript(script, null);
            }
        }
    }

    /**
     * Removes both listeners but leaves callbackName and continuous as they are. A later locate or
     * startTracking overwrites them.
     */
    private void stopTracking() {
        if (activity == null) {
            return;
        }

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeGpsStatusListener(this);
            lm.removeUpdates(this);
        }
    }

    /**
     * A destroyed page stops its location requests before the references are dropped.
     */
    @Override
    public void destroy() {
        stopTracking();
        super.destroy();
    }

    @Override
    public void onGpsStatusChanged(int state) {
        // Only satellite status events are handled; every other GPS event is ignored.
        switch (state) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (satelliteChecked) {
                    break;
                }
                satelliteChecked = true;

                if (activity == null) {
                    return;
                }
                LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                if (lm == null) {
                    return;
                }

                // Removing the status listener means no further satellite events arrive for this
                // request.
                lm.removeGpsStatusListener(this);
                GpsStatus gpsStatus = lm.getGpsStatus(null);
                int maxSatellites = gpsStatus.getMaxSatellites();
                int enabledSatellites = 0;
                // Counts satellites whose SNR is non-zero and stops once the count exceeds
                // getMaxSatellites. For example, SNRs of 0, 25 and 30 give 2.
                for (GpsSatellite s : gpsStatus.getSatellites()) {
                    if (enabledSatellites > maxSatellites) {
                        break;
                    }
                    if (s.getSnr() != 0.0f) {
                        ++enabledSatellites;
                    }
                }
                Log.d("XLocationManager", "Found valid satellites: " + enabledSatellites);
                // Too few usable satellites: fall back to network or passive provider
                if (enabledSatellites < 4) {
                    // The GPS request is dropped before another provider is registered, so only
                    // one provider feeds this listener.
                    lm.removeUpdates(this);
                    if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, minDistance, this);
                    } else if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                        lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, minDistance, this);
                    } else {
                        // Locate fail
                        if (callbackName != null && !callbackName.isEmpty()) {
                            // Posted so the script runs on the WebView's thread.
                            webView.post(this::invokeFailCallback);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix is posted so that the JavaScript call runs on the WebView's thread.
        webView.post(() -> reportLocation(location));
    }

    private void reportLocation(Location location) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }

        // In one-shot mode both listeners are removed at the first fix, so the callback fires only
        // once.
        if (!continuous) {
            lm.removeGpsStatusListener(this);
            lm.removeUpdates(this);
        }

        if (callbackName != null && !callbackName.isEmpty()) {
            String script;
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            Log.d("XLocationManager", "Location Changed: latitude=" + latitude + " longitude=" + longitude);
            // Continuous mode keeps the page function defined so later fixes call it again.
            // One-shot mode sets it to undefined after the call.
            if (continuous) {
                script = "javascript:(function(){if(typeof %s ==='function'){" +
                        "%s(true," + latitude + "," + longitude + ");" +
                        "}})();";
            } else {
                script = "javascript:(function(){if(typeof %s ==='function'){" +
                        "%s(true," + latitude + "," + longitude + ");" +
                        "%s=undefined;}})();";
            }
            // Coordinates are already part of the template, so only the three %s slots remain, all
            // filled with callbackName. Doubles never contain '%', so they cannot upset the format.
            script = String.format(Locale.US, script, callbackName, callbackName, callbackName);
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * Provider enable and disable events are ignored, so disabling a provider does not report a
     * failure to the page.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
