package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Current device location + timezone.
 * <p>
 * We get a single fix via getCurrentLocation() and cache it; a new fix replaces the saved one only
 * on a real move (at least MIN_MOVE_METERS), otherwise it just refreshes the time of the saved fix.
 */
public class DeviceLocation {
	private static final String TAG = "DeviceLocation";

	public static final String PREF_SYNC = "syncLocation";
	public static final String USE_CURRENT = "use_current";
	private static final float MIN_MOVE_METERS = 1000f;

	private static final String PREF_FIX_LAT = "current_fix_lat";
	private static final String PREF_FIX_LON = "current_fix_lon";
	/** When the cached fix was taken. */
	private static final String PREF_FIX_TIME = "current_fix_time";
	/** Timezone the saved place was last valid in, so a move across timezones can be spotted. */
	private static final String PREF_PLACE_ZONE = "location_set_in_zone";

	/**
	 * The place is built first and the shitos are then applied to it, so every caller gets a
	 * location carrying the current shitos.
	 */
	public static Location getCurrentLocation(Context context) {
		return place(context).setShitos(Shitos.load(context));
	}

	/**
	 * SavedPlaces.migrate runs before the stored name is read. Any name that is neither
	 * USE_CURRENT nor found among the saved places ends up as New York.
	 */
	private static Location place(Context context) {
		SavedPlaces.migrate(context);
		return place(context, MyPreferenceManager.loadString(context, "location", "new_york"));
	}

	static Location place(Context context, String locationName) {
		switch (locationName) {
			case USE_CURRENT: {
				Location saved = savedFix(context);
				if (saved != null) return saved;
				android.location.Location cheap = lastKnown(context);
				if (cheap != null) saveFix(context, cheap);
				// The fix is read back through savedFix rather than wrapped directly. This gives
				// the same shape every time: name USE_CURRENT and the phone's current zone. With
				// no saved and no last known fix, the result is New York.
				return cheap != null ? savedFix(context) : newYork();
			}
			default: {
				SavedPlaces.Place named = SavedPlaces.find(context, locationName);
				return named != null ? named.toLocation() : newYork();
			}
		}
	}

	// Default location
	private static Location newYork() {
		return new Location("new_york", 40.73061, -73.935242, "America/New_York");
	}

	private static Location savedFix(Context context) {
		String lat = MyPreferenceManager.loadString(context, PREF_FIX_LAT, "");
		String lon = MyPreferenceManager.loadString(context, PREF_FIX_LON, "");
		// A missing or unparsable coordinate means "no fix". Callers rely on null for that.
		if (lat == null || lon == null || lat.isEmpty() || lon.isEmpty()) return null;
		try {
			// The zone is never stored with the fix. It is always the phone's zone at the moment
			// of reading.
			return new Location(USE_CURRENT, Double.parseDouble(lat), Double.parseDouble(lon),
					TimeZone.getDefault().getID());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static void saveFix(Context context, android.location.Location loc) {
		MyPreferenceManager.save(context, PREF_FIX_LAT, String.valueOf(loc.getLatitude()));
		MyPreferenceManager.save(context, PREF_FIX_LON, String.valueOf(loc.getLongitude()));
		markFresh(context, loc);
	}

	/** Notes when the fix was taken - its own timestamp, but never later than now - and the current
	 *  zone, so moving across timezones is caught. */
	private static void markFresh(Context context, android.location.Location loc) {
		long now = System.currentTimeMillis();
		// A fix stamped 10 minutes ahead of the clock is recorded as now. A time of 0 or less is
		// also replaced with now.
		long at = loc.getTime() > 0 ? Math.min(loc.getTime(), now) : now;
		MyPreferenceManager.save(context, PREF_FIX_TIME, String.valueOf(at));
		markPlaceZone(context);
	}

	/** Notes the current timezone as the one the saved place is valid in, so a later timezone change
	 *  means "the clock has moved". */
	public static void markPlaceZone(Context context) {
		MyPreferenceManager.save(context, PREF_PLACE_ZONE, TimeZone.getDefault().getID());
	}

	/** When the device location was set, or 0 when the device location is not in use or has no fix. */
	public static long fixTime(Context context) {
		if (!USE_CURRENT.equals(MyPreferenceManager.loadString(context, "location", "new_york"))) return 0;
		// A leftover timestamp counts for nothing once the coordinates are gone or unreadable.
		if (savedFix(context) == null) return 0;
		try {
			return Long.parseLong(MyPreferenceManager.loadString(context, PREF_FIX_TIME, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** True once the phone's timezone has a different offset than the one the saved place was last
	 *  valid in. Quiet until a zone has ever been noted. */
	public static boolean zoneChanged(Context context) {
		String saved = MyPreferenceManager.loadString(context, PREF_PLACE_ZONE, "");
		if (saved == null || saved.isEmpty()) {
			markPlaceZone(context); // the first look only notes where we are; nothing has moved yet
			return false;
		}
		long now = System.currentTimeMillis();
		// Offsets at this instant are compared, not zone IDs. America/Detroit against
		// America/New_York gives the same offset, so it is not a change.
		return TimeZone.getTimeZone(saved).getOffset(now) != TimeZone.getDefault().getOffset(now);
	}

	/** Newest last known fix from any enabled provider, or null if none. */
	private static android.location.Location lastKnown(Context context) {
		if (!LocationPicker.hasLocationPermission(context)) return null;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return null;
		android.location.Location best = null;
		for (String provider : lm.getProviders(true)) {
			try {
				android.location.Location loc = lm.getLastKnownLocation(provider);
				// The newest fix wins by getTime. On a tie, the provider listed first is kept.
				if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
			} catch (SecurityException e) {
				// One refusal drops the whole search, including any fix already found from an
				// earlier provider.
				return null; // permission vanished mid-call
			}
		}
		return best;
	}

	/**
	 * Request a fresh fix; if moved at least MIN_MOVE_METERS, store it and reschedule. Providers are
	 * asked one at a time, until one gives an answer.
	 */
	public static void refresh(Context context) {
		refresh(context, false);
	}

	/** True when refresh would do anything: the device location in use, the permission granted, and
	 *  location services on with at least one enabled provider. */
	public static boolean canRefresh(Context context) {
		context = context.getApplicationContext();
		if (!USE_CURRENT.equals(MyPreferenceManager.loadString(context, "location", "new_york"))) return false;
		if (!LocationPicker.hasLocationPermission(context)) return false;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && LocationManagerCompat.isLocationEnabled(lm) && !enabledProviders(lm).isEmpty();
	}

	/** force: ask even when a fix is saved and the "keep location in sync" toggle is off.
	 *  nudge: show a short message when no fix comes. */
	public static void refresh(Context context, boolean force) {
		refresh(context, force, force);
	}

	public static void refresh(Context context, boolean force, boolean nudge) {
		// Keep a reference to the appContext to ensure that it lives till the operation completes.
		context = context.getApplicationContext();

		if (!USE_CURRENT.equals(MyPreferenceManager.loadString(context, "location", "new_york"))) return;
		if (!LocationPicker.hasLocationPermission(context)) return; // can't get a fix without permission
		// force skips only this check. The location must still be USE_CURRENT and permission must
		// still be granted.
		if (!force && savedFix(context) != null && !MyPreferenceManager.loadBoolean(context, PREF_SYNC, true))
			return; // sync off and already have a fix -> nothing to do

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null || !LocationManagerCompat.isLocationEnabled(lm)) {
			return; // best-effort: no location services, so keep the existing fix
		}
		// This is set before the in-flight check. A deliberate refresh made while a background
		// request is running still gets the message if that request fails.
		if (nudge) tellIfNotFound = true;
		// The flag is static and unlocked. The callbacks clear it on the main executor.
		if (requesting) return; // a request is already in flight
		List<String> providers = enabledProviders(lm);
		if (providers.isEmpty()) return;
		// This is cleared only by a delivered fix or by notFound.
		requesting = true;
		request(context, lm, providers, 0);
	}

	private static boolean requesting;
	/** A deliberate request that came back empty-handed is worth a word; a background one is not. */
	private static boolean tellIfNotFound;

	/** Try each provider in order; the chained retry is bounded by the provider count, so it cannot loop. */
	private static void request(Context context, LocationManager lm, List<String> providers, int index) {
		// Reaching the end means every provider answered null.
		if (index >= providers.size()) {
			notFound(context);
			return; // no provider produced a fix
		}
		try {
			LocationManagerCompat.getCurrentLocation(lm, providers.get(index), (CancellationSignal) null,
					ContextCompat.getMainExecutor(context), loc -> {
				// Retries run inside the callback, so at most providers.size() requests are
				// chained.
				if (loc == null) request(context, lm, providers, index + 1); // silent: try the next provider
				else {
					requesting = false;
					tellIfNotFound = false;
					onFix(context, loc);
				}
			});
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w(TAG, "Could not request a location", e);
			// A thrown request ends the whole chain, even with providers left untried.
			notFound(context);
		}
	}

	/** Toast only once per request, however many providers came up empty. */
	private static void notFound(Context context) {
		// Clearing the flag lets the next refresh start a new chain.
		requesting = false;
		if (tellIfNotFound)
			Toast.makeText(context, R.string.location_not_found, Toast.LENGTH_LONG).show();
		tellIfNotFound = false;
	}

	/** True while the device location is in use but no fix has been saved yet. */
	public static boolean noFixYet(Context context) {
		if (!USE_CURRENT.equals(MyPreferenceManager.loadString(context, "location", "new_york"))) return false;
		// This read can write prefs: it may save the last known location as the fix.
		place(context); // may save the last known location before we look
		return savedFix(context) == null;
	}

	/** The enabled providers in the order they are asked: fused (Android 12+), network, then GPS. */
	private static List<String> enabledProviders(LocationManager lm) {
		List<String> providers = new ArrayList<>();
		// FUSED_PROVIDER exists only from API 31 (S). Fused is asked first, then network, then
		// GPS.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && lm.isProviderEnabled(LocationManager.FUSED_PROVIDER))
			providers.add(LocationManager.FUSED_PROVIDER);
		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
		return providers;
	}

	/** Apply a fix: save it and reschedule alarms if it's a real move, otherwise only note its time.
	 *  Either way the app is told that the location was updated. */
	static void onFix(Context context, android.location.Location fix) {
		if (fix == null) return;
		Location saved = savedFix(context);
		// With no saved fix, any fix counts as a move.
		boolean moved = saved == null;
		if (saved != null) {
			float[] d = new float[1];
			android.location.Location.distanceBetween(saved.getLattitude(), saved.getLongitude(), fix.getLatitude(), fix.getLongitude(), d);
			// A fix 999 m away only refreshes the time; at 1000 m it is saved and alarms are
			// rescheduled. The comparison is against the saved point, so 500 m drifts add up and
			// are saved once the total reaches 1000 m.
			moved = d[0] >= MIN_MOVE_METERS;
		}
		if (moved) {
			Log.d(TAG, "Moved to " + fix.getLatitude() + "," + fix.getLongitude());
			saveFix(context, fix); // also stamps freshness and notes the zone
			// Alarms are rescheduled only after the new coordinates are saved, so they are worked
			// out for the new place.
			AlarmStore.rescheduleAll(context);
		} else {
			markFresh(context, fix); // same place, new answer: still a moment we now know about
			ZmanimWidget.updateAll(context);
		}
		TravelCheck.cancel(context); // we know where we are now
		// setPackage keeps the broadcast inside this app.
		Intent intent = new Intent("LOCATION_CHANGED_UPDATE_ZMANIM").setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
