/*
 * Drives the board activity under Robolectric with native graphics, so photos and drawables can be
 * compared pixel by pixel. Each test registers a PhoneContacts provider, adds contacts whose
 * photos are filled with one known colour, and launches the board through Launch, which waits for
 * the loading task. It then taps Square cells and moves the main looper's clock. Faces are told
 * apart by each cell's centre pixel. The score screen is answered by building ScoreActivity from
 * the started intent and handing its result code back to the board.
 */
package com.bratavan.android.facematch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.InterstitialAd;

import contacts.PhoneContacts;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceMatchActivityTest {

	private PhoneContacts contacts;
	private ActivityController<FaceMatchActivity> controller;
	private FaceMatchActivity activity;
	/**
	 * Counts contacts added so far in one test, so colours stay distinct across calls: adding 10
	 * and then 1 gives 0xFF000001 to 0xFF00000B.
	 */
	private int added;

	@Before
	public void registerContacts() {
		// Runs before each test, so the provider is registered under the contacts authority before
		// the activity's loading task queries it.
		contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	@Test
	public void startShowsTheBoardWithTenFacesTwiceEach() throws Exception {
		// The permit count of 0 makes the first task on the serial executor block until release.
		Semaphore hold = new Semaphore(0);
		CountDownLatch loaded = new CountDownLatch(1);
		// Holds the loading task until setup() has run the main looper for the last time.
		AsyncTask.SERIAL_EXECUTOR.execute(hold::acquireUninterruptibly);
		activity = Robolectric.buildActivity(FaceMatchActivity.class).setup().get();
		hold.release();
		// The serial executor runs tasks in order, so this latch is counted down only after the
		// loading task's background work ends.
		AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
		loaded.await();
		// The task is done off the main thread; the views are left to the main looper, which has not run since.
		assertFalse(activity.findViewById(R.id.score_button).hasOnClickListeners());
		Launch.awaitLoad();
		assertTrue(activity.findViewById(R.id.mainLayout).isShown());
		List<Square> cells = cells();
		// Expects ten faces, each shown on two cells.
		assertEquals(20, cells.size());
		int[] uses = new int[10];
		for (Square cell : cells) {
			// Counts cells per number; a number outside 0..9 would throw here.
			uses[cell.getNumber()]++;
			assertEquals(colour(R.drawable.question), colour(cell));
		}
		assertArrayEquals(new int[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, uses);
		assertEquals("00:00", text(R.id.chrono));
		assertEquals("0", text(R.id.miss_count));
	}

	@Test
	public void fewerThanTenContactsAreFilledWithTheBundledFaces() throws Exception {
		// The five contacts are three with photo and phone number, one black photo without a phone
		// number, and one with a phone number but no photo. Only the first three appear, then
		// seven bundled faces.
		addContacts(3);
		contacts.add(photo(Color.BLACK), false);
		contacts.add(null, true);
		start();
		int[] faces = activity.getAndroidFaces();
		int[] expected = {0xFF000001, 0xFF000002, 0xFF000003, colour(faces[0]), colour(faces[1]), colour(faces[2]),
				colour(faces[3]), colour(faces[4]), colour(faces[5]), colour(faces[6])};
		assertArrayEquals(expected, playAll());
	}

	@Test
	public void tenOrMoreContactsGiveTenDistinctOnes() throws Exception {
		addContacts(10);
		start();
		assertArrayEquals(new int[] {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006,
				0xFF000007, 0xFF000008, 0xFF000009, 0xFF00000A}, playAll());

		// The eleventh contact is 0xFF00000B, and playAll reports one face per number, so a set of
		// size 10 means no face repeats.
		addContacts(1);
		// Button 4 asks for different faces and starts a new load.
		answerScore(4);
		Launch.awaitLoad();
		Set<Integer> distinct = new HashSet<Integer>();
		for (int face : playAll()) {
			assertTrue(face >= 0xFF000001 && face <= 0xFF00000B);
			distinct.add(face);
		}
		assertEquals(10, distinct.size());
	}

	@Test
	public void aMissShowsBothForOneSecondAndIgnoresTaps() throws Exception {
		start();
		Square first = cells().get(0);
		// A cell with another number is a sure miss.
		Square other = cells().stream().filter(cell -> cell.getNumber() != first.getNumber()).findFirst().get();
		first.performClick();
		// A tapped cell stops taking taps until the turn ends.
		assertFalse(first.isClickable());
		other.performClick();
		assertTrue(first.getAnimation() instanceof TranslateAnimation && other.getAnimation() instanceof TranslateAnimation);
		assertEquals("1", text(R.id.miss_count));

		Square partner = pair(first.getNumber())[1];
		// A third tap while the miss shows is ignored, so the partner stays face down.
		partner.performClick();
		assertEquals(colour(R.drawable.question), colour(partner));
		// At 999 ms both faces still show; the next millisecond turns them back.
		idle(999);
		assertFalse(first.isClickable());
		assertTrue(colour(first) != colour(R.drawable.question) && colour(other) != colour(R.drawable.question));
		idle(1);
		assertEquals(colour(R.drawable.question), colour(first));
		assertEquals(colour(R.drawable.question), colour(other));
		assertTrue(first.isClickable() && other.isClickable());

		first.performClick();
		partner.performClick();
		assertTrue(partner.getAnimation() instanceof ScaleAnimation);
		assertFalse(first.isClickable() || partner.isClickable());
		// A match keeps both cells face up and locked, and the miss count stays at 1.
		assertEquals(colour(first), colour(partner));
		assertEquals("1", text(R.id.miss_count));
	}

	@Test
	public void theTenthPairStopsTheClockAndOpensTheScore() throws Exception {
		start();
		// 65 s pass before play; the 5 s after the last pair must not count, so the clock staying
		// at 01:05 shows it stopped.
		idle(65000);
		playAll();
		idle(5000);
		assertEquals("01:05", text(R.id.chrono));
		assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.scoreSwitcher)).getDisplayedChild());
		Intent score = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
		assertEquals(0, score.getIntExtra("misses", -1));
		assertEquals(65, score.getIntExtra("seconds", -1));
		// Black is the board colour when no colour item has been chosen.
		assertEquals(Color.BLACK, score.getIntExtra("color", -1));
	}

	@Test
	public void playAgainKeepsTheFacesAndPlayDifferentReloadsThem() throws Exception {
		start();
		cells().get(0).performClick();
		// (n + 1) % 10 always differs from n, so this tap is a miss.
		pair((cells().get(0).getNumber() + 1) % 10)[0].performClick();
		// Lets the miss flip back before playAll taps pairs.
		idle(1000);
		int[] faces = playAll();
		answerScore(3);
		assertEquals(0, ((ViewSwitcher) activity.findViewById(R.id.scoreSwitcher)).getDisplayedChild());
		assertEquals("0", text(R.id.miss_count));
		assertEquals("00:00", text(R.id.chrono));
		for (Square cell : cells())
			assertEquals(colour(R.drawable.question), colour(cell));
		// Play again (button 3) keeps each number's face.
		assertArrayEquals(faces, playAll());

		addContacts(1);
		answerScore(4);
		Launch.awaitLoad();
		// The one contact, 0xFF000001, becomes the face for number 0 after the new load.
		assertEquals(0xFF000001, playAll()[0]);
	}

	@Test
	public void theScoreItemAndButtonReopenTheScoreOnlyAfterTheEnd() throws Exception {
		start();
		Menu menu = menu();
		assertFalse(menu.findItem(R.id.menuScore).isEnabled());
		shadowOf(activity).clickMenuItem(R.id.menuScore);
		// Before the game ends, the disabled item starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		playAll();
		// Discards the score intent that the tenth pair starts, so the next checks see only the
		// menu item's and the button's intents.
		shadowOf(activity).getNextStartedActivity();
		assertTrue(menu().findItem(R.id.menuScore).isEnabled());
		shadowOf(activity).clickMenuItem(R.id.menuScore);
		assertEquals(ScoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.score_button).performClick();
		assertEquals(ScoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aColourItemRecoloursTheBoardTheScoreAndTheNextLoad() throws Exception {
		start();
		Menu menu = menu();
		// Goes through onMenuItemSelected, as a real options-menu tap would.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.red));
		assertTrue(menu.findItem(R.id.red).isChecked());
		assertFalse(menu.findItem(R.id.black).isChecked());
		assertEquals(0xFFD53145, background(R.id.mainLayout));
		playAll();
		// peek leaves the intent queued for answerScore.
		assertEquals(0xFFD53145, shadowOf(activity).peekNextStartedActivity().getIntExtra("color", 0));
		answerScore(4);
		assertEquals(0xFFD53145, background(R.id.loadLayout));
		Launch.awaitLoad();
	}

	@Test
	public void timeAwayIsNotCountedAndEveryResumeRequestsAnAd() throws Exception {
		start();
		InterstitialAd ad = FaceMatchActivity.ad;
		idle(5000);
		// 5 s of play, then 100 s stopped, then 1 s after resume: the clock shows 00:06, so time
		// away is not counted.
		controller.pause().stop();
		idle(100000);
		controller.restart().resume();
		idle(1000);
		assertEquals("00:06", text(R.id.chrono));
		// A different, loaded ad object shows the resume requested a new one.
		assertTrue(FaceMatchActivity.ad != ad && FaceMatchActivity.ad.isLoaded());
	}

	private void start() throws InterruptedException {
		controller = Launch.launch();
		activity = controller.get();
	}

	/** Adds contacts with photo and phone number, their photos coloured 0xFF000001, 0xFF000002 and on. */
	private void addContacts(int count) {
		for (int i = 0; i < count; i++)
			contacts.add(photo(0xFF000001 + added++), true);
	}

	/**
	 * PNG is lossless, so the centre pixel read back equals the colour exactly.
	 */
	private static byte[] photo(int colour) {
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(colour);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** Taps both cells of each face, and gives each face's colour. */
	private int[] playAll() {
		int[] faces = new int[10];
		for (int number = 0; number < 10; number++) {
			// Assumes no cell is face up or pending; faces are returned by number, 0 to 9.
			Square[] pair = pair(number);
			pair[0].performClick();
			pair[1].performClick();
			faces[number] = colour(pair[0]);
		}
		return faces;
	}

	/** Opens the score screen that the board started, taps its button (3: play, 4: playDifferent), hands back the result. */
	private void answerScore(int button) {
		// Consumes the intent, so later checks see only intents started afterwards.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class, intent).setup().get();
		((ViewGroup) score.findViewById(R.id.scoreLayout)).getChildAt(button).performClick();
		// Delivers the score screen's result code to the board as the result of that intent.
		shadowOf(activity).receiveResult(intent, shadowOf(score).getResultCode(), null);
	}

	private Square[] pair(int number) {
		return cells().stream().filter(cell -> cell.getNumber() == number).toArray(Square[]::new);
	}

	private List<Square> cells() {
		// Only cells that show count, so this is empty while the loading screen is up.
		return Launch.cells(activity.getWindow().getDecorView());
	}

	private Menu menu() {
		// The PopupMenu only supplies a Menu to fill; onPrepareOptionsMenu applies the enabled and
		// checked states.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private int colour(Square cell) {
		Bitmap face = ((BitmapDrawable) cell.getDrawable()).getBitmap();
		return face.getPixel(face.getWidth() / 2, face.getHeight() / 2);
	}

	private int colour(int drawable) {
		// The top-left pixel serves as the drawable's colour for comparisons with cells.
		return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(0, 0);
	}

	private int background(int id) {
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle(long millis) {
		// The main looper is paused, so this moves its clock forward and runs whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
