package com.bratavan.android.facematch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import contacts.PhoneContacts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: does the host's part as Android starts the launcher, with the contacts stand-in holding
 * one contact (photo and phone number) for each image file in the folder that -Dcontacts names. Writes the screen
 * to target/screen.png and prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		PhoneContacts contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		String dir = System.getProperty("contacts");
		if (dir != null)
			for (File image : new File(dir).listFiles())
				contacts.add(Files.readAllBytes(image.toPath()), true);
		FaceMatchActivity activity = launch().get();

		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println((activity.findViewById(R.id.mainLayout).isShown() ? "board" : "loading screen")
				+ ": " + cells(screen).size() + " cells, misses "
				+ ((TextView) activity.findViewById(R.id.miss_count)).getText() + ", clock "
				+ ((TextView) activity.findViewById(R.id.chrono)).getText());
	}

	/** Starts the launcher activity (created, started, resumed, visible) and waits for the board. */
	static ActivityController<FaceMatchActivity> launch() throws InterruptedException {
		ActivityController<FaceMatchActivity> controller = Robolectric.buildActivity(FaceMatchActivity.class).setup();
		awaitLoad();
		return controller;
	}

	/** Waits for the loading task on its background thread, then runs what it handed to the main thread. */
	static void awaitLoad() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The board's cells that show, in layout order. */
	static List<Square> cells(View view) {
		List<Square> cells = new ArrayList<Square>();
		if (view instanceof Square && view.isShown())
			cells.add((Square) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				cells.addAll(cells(((ViewGroup) view).getChildAt(i)));
		return cells;
	}
}
