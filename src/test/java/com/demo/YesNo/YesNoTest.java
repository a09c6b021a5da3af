/*
 * Tests YesNo under Robolectric with native graphics, so drawn pixels can be checked. Before each
 * test, setUp resets YesNo's statics, starts a local VendorServer on a free port and points
 * YesNo's sale URL at it; tearDown stops that server. The tests drive the activity through launch,
 * which adds a magnetic field sensor after create and before start and resume. The helpers fake a
 * sensor sample by resetting the static last-sample fields and backdating lastUpdate, reach the
 * private static players by reflection, and count ad loads by log entries tagged YesNoDecide.
 */
package com.demo.YesNo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YesNoTest {
	private VendorServer vendor;

	@Before
	public void setUp() throws Exception {
		// YesNo's statics outlive a test, as they outlive an activity in one process.
		YesNo.isBuyFull = false;
		// The shake tests expect accu to be 0 when no sample got through and 60 after accepted
		// shakes, so it must start at 0.
		YesNo.decide = YesNo.face = YesNo.accu = 0;
		// Port 0 lets the system pick a free port; the next line reads back the port actually
		// bound.
		vendor = new VendorServer(0);
		YesNo.SEND_DATA_URL = "http://127.0.0.1:" + vendor.server.getAddress().getPort()
				+ "/test/db_query.php?game_id=5";
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the server at once; every test makes its own server, so one left
		// open would keep its thread and port.
		vendor.server.stop(0);
	}

	/** Launches YesNo as Android would, with the device's part: a magnetic field sensor and playable sounds. */
	static ActivityController<YesNo> launch() {
		// Every source gets a 300 ms duration and no preparation delay, so the players reach
		// PREPARED during launch.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ActivityController<YesNo> controller = Robolectric.buildActivity(YesNo.class).create();
		// The shadow sensor manager starts with no sensors, so without this getDefaultSensor would
		// find no magnetic field sensor; mSensorManager can only be read once create has run.
		shadowOf(controller.get().mSensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		return controller.start().resume().visible();
	}

	/** Lays the screen out at a portrait phone size and draws it. */
	static Bitmap draw(YesNo activity) {
		View decor = activity.getWindow().getDecorView();
		// Exact specs force a 480 by 800 layout, so pixel positions such as 240, 700 are the same
		// on every run.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Sends the field (x, y, z), ms after the last sample, which was 0, 0, 0. */
	private static void sample(YesNo activity, long ms, float x, float y, float z) {
		YesNo.old_x = YesNo.old_y = YesNo.old_z = 0;
		// Backdating lastUpdate makes the elapsed time YesNo sees about ms, or a few ms more if
		// the clock ticks before the event arrives.
		YesNo.lastUpdate = System.currentTimeMillis() - ms;
		Sensor sensor = activity.mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(activity.mSensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build());
	}

	/** A change of 42 in 200 ms: speed 2100. */
	private static void shake(YesNo activity) {
		sample(activity, 200, -30, 0, -30);
	}

	private static MediaPlayer player(String name) throws Exception {
		Field field = YesNo.class.getDeclaredField(name);
		field.setAccessible(true);
		return (MediaPlayer) field.get(null);
	}

	private static Path data(YesNo activity) {
		return activity.getFilesDir().toPath().resolve("YesNoData");
	}

	private static int adLoads() {
		return ShadowLog.getLogsForTag("YesNoDecide").size();
	}

	@Test
	public void startShowsAdPreparesSoundsAndCreatesData() throws Exception {
		YesNo activity = launch().get();
		assertEquals(View.VISIBLE, YesNo.mAd.getVisibility());
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player("mMediaPlayerYes")).getState());
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player("mMediaPlayerNo")).getState());
		assertArrayEquals(new byte[1024], Files.readAllBytes(data(activity)));
	}

	@Test
	public void shakePicksAnswerPlaysItsSoundAndRedraws() throws Exception {
		YesNo activity = launch().get();
		// The answer view is taken as the first child of the layout holding the ad, so this
		// depends on that child order.
		View view = ((ViewGroup) YesNo.mAd.getParent()).getChildAt(0);
		shadowOf(view).clearWasInvalidated();
		shake(activity);
		assertEquals(60, YesNo.accu);
		// decide 0 is the yes answer and plays the yes player; any other value plays the no
		// player.
		assertTrue(player(YesNo.decide == 0 ? "mMediaPlayerYes" : "mMediaPlayerNo").isPlaying());
		assertTrue(shadowOf(view).wasInvalidated());
	}

	@Test
	public void slowOutOfRangeOrTooCloseSamplesChangeNothing() {
		YesNo activity = launch().get();
		View view = ((ViewGroup) YesNo.mAd.getParent()).getChildAt(0);
		float[][] samples = { // ms, x, y, z
			{1000, -30, 0, -30}, {200, -46, 0, -30}, {200, -20, 0, -30}, {200, -30, 0, 0}, {50, -30, 0, -30}};
		for (float[] s : samples) {
			shadowOf(view).clearWasInvalidated();
			sample(activity, (long) s[0], s[1], s[2], s[3]);
			assertEquals(0, YesNo.accu);
			assertFalse(shadowOf(view).wasInvalidated());
			// A sample under 100 ms after the last is dropped; the others become the last.
			assertEquals(s[0] < 100 ? 0 : s[1], YesNo.old_x, 0);
		}
	}

	@Test
	public void answerIsYesBlackOnWhiteWithRedFaceOrNoWhiteOnBlackWithBlueFace() {
		YesNo activity = launch().get();
		int[][] colours = {{Color.WHITE, Color.BLACK, Color.RED}, {Color.BLACK, Color.WHITE, Color.BLUE}};
		// The static decide doubles as the loop counter and ends at 2; setUp resets it for the
		// next test.
		for (YesNo.decide = 0; YesNo.decide < 2; YesNo.decide++) {
			Bitmap bitmap = draw(activity);
			int[] pixels = new int[480 * 800];
			bitmap.getPixels(pixels, 0, 480, 0, 0, 480, 800);
			Set<Integer> seen = new HashSet<>();
			for (int pixel : pixels)
				seen.add(pixel);
			int[] expected = colours[YesNo.decide];
			// The pixel near the bottom centre is taken as the background; the text and face
			// colours only need to appear somewhere.
			assertEquals(expected[0], bitmap.getPixel(240, 700));
			assertTrue(seen.contains(expected[1]));
			assertTrue(seen.contains(expected[2]));
		}
	}

	@Test
	public void answersOfferRemovingTheAdAndGoStartsUnpaidPayment() {
		YesNo activity = launch().get();
		int loads = adLoads();
		AlertDialog dialog = null;
		int answers = 0;
		// The number of answers before the offer isn't fixed here; 40 caps the loop.
		while (dialog == null && answers < 40) {
			shake(activity);
			answers++;
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		// Each answer loads the ad once, so the YesNoDecide log grows by exactly the number of
		// shakes.
		assertEquals(loads + answers, adLoads());
		assertEquals("FREE TRIAL", shadowOf(dialog).getTitle());
		assertEquals("\nDo you want remove the AD ?\n", shadowOf(dialog).getMessage().toString());
		// Yes leads to makePayment, which in the payment stub always reports failure, so the
		// purchase stays unpaid.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
		assertFalse(YesNo.isBuyFull);

		activity.show_dialog(0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// No closes the dialog; the toast count staying at 1 shows it started no payment.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void paymentSuccessMakesFullVersionAndOtherResultsSaySo() throws Exception {
		YesNo activity = launch().get();
		// Success is called directly because the payment stub never produces it.
		activity.onPaymentSuccess("full", "1", "EUR", "1", "credit");
		assertEquals(View.GONE, YesNo.mAd.getVisibility());
		// The sale is recorded under game 5, taken from the URL set in setUp.
		assertEquals(Integer.valueOf(1), vendor.sales.get("5"));
		// After a purchase the data file is 256 bytes with byte 1 set to 1, while a fresh start
		// writes 1024 zero bytes.
		byte[] saved = new byte[256];
		saved[1] = 1;
		assertArrayEquals(saved, Files.readAllBytes(data(activity)));
		assertEquals("Payment success", ShadowToast.getTextOfLatestToast());

		activity.onPaymentCanceled("full");
		assertEquals("Payment canceled by user", ShadowToast.getTextOfLatestToast());
		activity.onPaymentPending(1, "full");
		assertEquals("Payment not confirmed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextStartRemembersPurchaseWithNoAdAndNoOffers() {
		ActivityController<YesNo> first = launch();
		first.get().onPaymentSuccess("full", "1", "EUR", "1", "credit");
		first.pause().stop().destroy();
		// Clearing the static flag leaves the saved file as the only record of the purchase.
		YesNo.isBuyFull = false; // as in a new process

		YesNo activity = launch().get();
		assertEquals(View.GONE, YesNo.mAd.getVisibility());
		int loads = adLoads();
		for (int i = 0; i < 20; i++)
			shake(activity);
		// accu still reads 60 after 20 shakes, and no offer dialog or ad load follows.
		assertEquals(60, YesNo.accu);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(loads, adLoads());
	}

	@Test
	public void stopUnregistersSensorAndDestroyReleasesPlayers() throws Exception {
		ActivityController<YesNo> controller = launch();
		MediaPlayer yes = player("mMediaPlayerYes"), no = player("mMediaPlayerNo");
		controller.pause().stop();
		// After stop the listener is gone, so this sample never reaches YesNo and accu stays 0.
		shake(controller.get());
		assertEquals(0, YesNo.accu);
		controller.destroy();
		// END is the state a shadow player reaches after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(yes).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(no).getState());
	}
}
