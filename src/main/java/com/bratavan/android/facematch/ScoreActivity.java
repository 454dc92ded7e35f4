/*
 * Shows the final score of a round from the misses, seconds and colour extras, then returns the
 * player's choice to FaceMatchActivity as result code 1 or 2.
 */
package com.bratavan.android.facematch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ScoreActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.score);
        // Shows the interstitial requested by FaceMatchActivity.onResume only if it has already
        // loaded.
        displayInterstitial();
        
        if(getIntent()!= null){
        	Bundle extras = getIntent().getExtras();
        	int color = extras.getInt("color");
        	findViewById(R.id.scoreLayout).setBackgroundColor(color);
        	ImageView image = (ImageView) findViewById(R.id.score_pic);
	        	
	        int seconds = extras.getInt("seconds");
	        int misses = extras.getInt("misses");

            /* Fórmula para calcular la puntuación segun los errores y el tiempo */
        	int score = 1200 - 3*seconds - 25*misses;
        	// Clamped at zero. For example, 60 seconds and 4 misses give 1200 - 180 - 100 = 920,
        	// which falls in the good band below.
        	if(score<0)score=0;
        	TextView points = (TextView) findViewById(R.id.final_score);
        	points.setText(Integer.toString(score));
        	
        	TextView comment = (TextView) findViewById(R.id.score_comment);
        	// Bands: below 500 bad, 500–749 medium, 750–999 good, 1000 and up very good; 1000
        	// needs 66 seconds or less with no misses.
        	if (score < 500) {
        		image.setImageResource(R.drawable.emo_im_crying);
        		comment.setText(R.string.r_bad);
        	}else if(score < 750){
        		image.setImageResource(R.drawable.emo_im_lips_are_sealed);
        		comment.setText(R.string.r_medium);
        	}else if(score < 1000){
        		image.setImageResource(R.drawable.emo_im_tongue_sticking_out);
        		comment.setText(R.string.r_good);
        	}
        	else{
        		image.setImageResource(R.drawable.emo_im_cool);
        		comment.setText(R.string.r_very_good);
        	}

        }
    }
    
    public void play(View v){
    	// Result 1 makes FaceMatchActivity replay with the same faces.
    	setResult(1);
    	finish();
    }
    
    public void playDifferent(View v){
    	// Result 2 makes FaceMatchActivity reload all faces from contacts.
    	setResult(2);
    	finish();
    }

    private void displayInterstitial() {
        if (FaceMatchActivity.ad.isLoaded()) {
          FaceMatchActivity.ad.show();
        }
    }

}
