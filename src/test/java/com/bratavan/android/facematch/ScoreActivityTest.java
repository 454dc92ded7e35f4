/*
 * Opens the score screen with a fixed seconds, misses and colour intent and checks the score, its
 * comment band, picture and background. The expected scores fit 1200 − 3·seconds − 25·misses,
 * floored at 0.
 */
package com.bratavan.android.facematch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {

	@Test
	public void theScoreFallsWithTimeAndMissesAndPicksItsBand() {
		// 1200 − 180 − 100 = 920, which falls in the good band (750 to 999).
		ScoreActivity score = open(60, 4);
		assertEquals("920", text(score, R.id.final_score));
		assertEquals(score.getString(R.string.r_good), text(score, R.id.score_comment));
		assertEquals(R.drawable.emo_im_tongue_sticking_out, shadowOf(((ImageView) score.findViewById(R.id.score_pic)).getDrawable()).getCreatedFromResId());
		assertEquals(0xFFAEBEF4, ((ColorDrawable) score.findViewById(R.id.scoreLayout).getBackground()).getColor());
	}

	@Test
	public void theBandsChangeAt500And750And1000AndTheScoreStopsAtZero() {
		// Each case puts the score just below or on a band edge: 217 s and 2 misses give 1200 −
		// 651 − 50 = 499, and 0 s and 28 misses give 1200 − 700 = 500. 500 s gives 1200 − 1500,
		// which is held at 0.
		int[][] cases = {{217, 2, R.string.r_bad}, {0, 28, R.string.r_medium}, {142, 1, R.string.r_medium},
				{150, 0, R.string.r_good}, {67, 0, R.string.r_good}, {0, 8, R.string.r_very_good}, {500, 0, R.string.r_bad}};
		String[] scores = {"499", "500", "749", "750", "999", "1000", "0"};
		for (int i = 0; i < cases.length; i++) {
			ScoreActivity score = open(cases[i][0], cases[i][1]);
			assertEquals(scores[i], text(score, R.id.final_score));
			assertEquals(score.getString(cases[i][2]), text(score, R.id.score_comment));
		}
	}

	private static ScoreActivity open(int seconds, int misses) {
		// Sets a new ad in the board's static field for every case, since no board activity runs
		// in these tests.
		FaceMatchActivity.ad = new InterstitialAd(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScoreActivity.class)
				.putExtra("seconds", seconds).putExtra("misses", misses).putExtra("color", 0xFFAEBEF4);
		return Robolectric.buildActivity(ScoreActivity.class, intent).setup().get();
	}

	private static String text(ScoreActivity score, int id) {
		return ((TextView) score.findViewById(id)).getText().toString();
	}
}
