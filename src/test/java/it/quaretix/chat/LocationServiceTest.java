/*
 * Checks LocationService from a bound caller through simulated fixes to the address and city it
 * reports and the toast it shows. A Geocoder shadow returns whatever the test put in a static
 * list, and Robolectric's LocationManager shadow delivers the fixes. Geocoding happens off the
 * main thread, so the tests either poll with Host.await or idle the main looper around a short
 * sleep before asserting. Because the address list is static, each test clears it first.
 */
package it.quaretix.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import it.quaretix.chat.service.LocationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationServiceTest.HostGeocoder.class)
public class LocationServiceTest {

	/** The device's geocoder (a network service on a phone): answers every position with one address. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Static and mutable, so it outlives a test; the same list object is returned for every
		 * query, and the tests clear and refill it.
		 */
		static final List<Address> ADDRESSES = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Ignores the coordinates and maxResults; an empty list models a position with no
			// address.
			return ADDRESSES;
		}
	}

	/** A bound caller starts acquisition; a fix is geocoded into address and city, shown in a toast; an older, less accurate fix is ignored. */
	@Test
	public void betterFixGivesAddressAndCity() throws Exception {
		HostGeocoder.ADDRESSES.clear();
		HostGeocoder.ADDRESSES.add(address("Via Roma 1", "Torino"));
		// Going through onBind and the LocalBinder gives direct access to the service object, as a
		// bound activity in the same process has.
		LocationService service = ((LocationService.LocalBinder) Robolectric.buildService(LocationService.class).create().get()
				.onBind(new Intent(Host.app(), LocationService.class))).getService();
		service.startAcquireLocation();

		LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(45.07, 7.68, 10, System.currentTimeMillis()));
		// The city stays empty until geocoding finishes, so it signals that the first fix has been
		// handled.
		Host.await("address", () -> !service.getCity().equals(""));
		assertEquals("Via Roma 1", service.getAddress());
		assertEquals("Torino", service.getCity());
		// The latitude comes back as a string in its plain decimal form.
		assertEquals("45.07", service.getLat());
		Host.await("toast", () -> "Via Roma 1 Torino".equals(ShadowToast.getTextOfLatestToast()));

		// The geocoder now answers differently, so if the second fix were accepted the position
		// and a second toast would show it.
		HostGeocoder.ADDRESSES.set(0, address("Via Po 2", "Milano"));
		// Twenty minutes older and 500 m accurate instead of 10 m: worse on both counts than the
		// fix already held.
		shadowOf(lm).simulateLocation(fix(45.46, 9.19, 500, System.currentTimeMillis() - 20 * 60 * 1000));
		// Idle, sleep, idle: the first idle delivers the fix, the sleep gives the geocoding thread
		// time, and the second runs anything it posted back; there is no condition to await when
		// nothing should change.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Still only the first toast, and the position stays the first address and city joined by
		// a space.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Via Roma 1 Torino", service.getPosition());
	}

	/** A fix the geocoder has no address for (at sea) leaves the position empty and crashes no thread. */
	@Test
	public void fixWithoutAddressCrashesNothing() throws Exception {
		HostGeocoder.ADDRESSES.clear();
		// A thread-safe list, since the handler runs on whichever thread dies.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
		// Replaces the JVM-wide default handler so a crash on the service's thread is recorded;
		// the finally block restores the previous handler for later tests.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			LocationService service = ((LocationService.LocalBinder) Robolectric.buildService(LocationService.class).create().get()
					.onBind(new Intent(Host.app(), LocationService.class))).getService();
			service.startAcquireLocation();
			LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).simulateLocation(fix(43.0, 10.0, 10, System.currentTimeMillis()));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			// Compared as a string so a failure prints the exceptions that were caught.
			assertEquals("[]", crashes.toString());
			// With no address the position stays empty instead of falling back to coordinates.
			assertEquals("", service.getPosition());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(device);
		}
	}

	private static Address address(String line, String city) {
		Address a = new Address(Locale.ITALIAN);
		a.setAddressLine(0, line);
		a.setLocality(city);
		return a;
	}

	private static Location fix(double lat, double lon, float accuracy, long time) {
		// A GPS fix with only the fields these tests vary: position, accuracy in metres and time
		// in milliseconds.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(time);
		return l;
	}
}
