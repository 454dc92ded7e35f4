/*
 * Runs a memory game of twenty face-down squares that hold ten pairs of faces. loadGame puts a
 * loading layout and the game layout in a ViewSwitcher. LoadImages then collects contact photos on
 * a background thread and trims or tops them up to exactly ten bitmaps in faces. It wires the
 * board on the UI thread and calls newGame. onClick compares each two revealed squares by number
 * and counts pairs and misses while a Chronometer times the game. showScore sends misses, seconds
 * and colour to ScoreActivity, whose result code picks a replay with the same faces or a full
 * reload.
 */
package com.bratavan.android.facematch;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class FaceMatchActivity extends Activity implements View.OnClickListener {

	/**
	 * Wrong guesses in the current game, shown in mCounter and sent to the score screen.
	 */
	private int misses;
	/**
	 * Matched pairs so far; reaching 10 ends the game.
	 */
	private int pairs;
	private TextView mCounter;
	private Chronometer mChrono;
	/**
	 * True when the next click is the first of a pair; set back to true after every second click.
	 */
	private boolean isFirst;
	/**
	 * Set during the one-second pause after a miss so that clicks are ignored until both squares
	 * are turned back.
	 */
	private boolean showingResults;
	private Square firstSelection;
	private Square clicked;
	/**
	 * Elapsed-realtime value taken at the last onPause, used by onResume to shift the chronometer
	 * base past the paused interval.
	 */
	private long lastPause;
	/**
	 * The twenty board cells, filled from the layout in LoadImages; after setTable each face index
	 * sits in exactly two of them.
	 */
	private Square[] table = new Square[20];
	private boolean gameFinished;
	private ViewSwitcher switcher;
	/**
	 * Holds exactly ten bitmaps once LoadImages finishes; a square's number indexes into this
	 * list.
	 */
	private ArrayList<Bitmap> faces = new ArrayList<Bitmap>();	
	/**
	 * Tracks whether mChrono is running, so onResume restarts it only when it was stopped.
	 */
	private boolean clockTicking = false;
    /**
     * Background colour chosen from the menu, applied to the layouts and passed to the score
     * screen.
     */
    private int backColor = Color.BLACK;
	/**
	 * Replaced on every onResume and read by ScoreActivity, which shows it only once it has
	 * loaded.
	 */
	public static InterstitialAd ad;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.loadGame();
        
    
    }
    
    /**
     * Also used to start over with fresh faces. It builds a new switcher each time, so the loading
     * view (child 0) stays visible until LoadImages calls showNext.
     */
    private void loadGame(){
    	this.switcher = new ViewSwitcher(this);
        View v = View.inflate(this, R.layout.load, null);
        View v2 = View.inflate(this, R.layout.main, null);
        switcher.addView(v);
        switcher.addView(v2);
        setContentView(switcher);

        
        findViewById(R.id.mainLayout).setBackgroundColor(this.backColor);
        findViewById(R.id.loadLayout).setBackgroundColor(this.backColor);
        
        LoadImages load = new LoadImages();
        load.execute();
    }
    
    private class LoadImages extends AsyncTask<Context,Integer,String>{

		@Override
		protected void onPostExecute(String result) {
			// Flips from the loading view to the game board once the images are ready and the
			// board is wired.
			switcher.showNext();
		}

		@Override
		protected String doInBackground(Context... arg0) {
			ArrayList<Bitmap> images = new ArrayList<Bitmap>();
			
			Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			Bitmap bm;
	    	String photo_id;
	    	String has_phone_number;
	    	
	    	// Photos are scaled to a square a quarter of the screen width, the same size Square
	    	// uses as its minimum height.
	    	int display_width = getWindowManager().getDefaultDisplay().getWidth();
	    	display_width /= 4;
			
			while (cur.moveToNext()){
	    		photo_id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
	    		has_phone_number = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	    		// Only contacts with a photo id and a phone number count; parseInt expects the
	    		// flag as a numeric string.
	    		if(photo_id!=null && (Integer.parseInt(has_phone_number) == 1)){
	    			String _id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
	    			bm = loadContactPhoto(getContentResolver(), Long.parseLong(_id), display_width);
	    			// Contacts with no photo stream are skipped.
	    			if(bm != null)
	    				images.add(bm);
    			}
	    	}
			
			cur.close();
			
			// Picks ten distinct photos at random, and removing each pick keeps a contact from
			// appearing twice. For example, with 14 photos the first nextInt draws from 0..13 and
			// the last from 0..4.
			if(images.size()>10){
				/* Si tenemos más de 10 caras con foto, elegimos 10 al azar */
				Random r = new Random();
				faces = new ArrayList<Bitmap>();
				for(int i=0;i<10;i++){
					int ale = r.nextInt(images.size());
					Bitmap image = images.remove(ale);
					faces.add(image);
				}				
			}else if(images.size()<10){
				
				// Contact photos come first and built-in faces fill the rest in array order; with
				// 3 contacts, android[0] to android[6] are added.
				int[] android = getAndroidFaces();
				/* Si hay menos de 10, completamos con caras típicas de Android */
				int num_contacts = images.size();
				Bitmap image;
				faces = new ArrayList<Bitmap>();
				
				for(int i=0;i<num_contacts;i++){
					image = images.get(i);
					faces.add(image);
				}
				
				for(int i=0;i<(10-num_contacts);i++){
					image = BitmapFactory.decodeResource(getResources(), android[i]);
					faces.add(image);
				}
			}else{
				/* Exactamente 10 caras */
				faces = images;
			}
			
			// Views may be touched only on the main thread; this runs there before onPostExecute.
			runOnUiThread(new Runnable(){
				public void run(){
					// Indexes 0..19 follow the layout ids imageView1..imageView20, and setTable
					// gives each square its position from this order.
					table[0]=(Square) findViewById(R.id.imageView1);
					table[1]=(Square) findViewById(R.id.imageView2);
					table[2]=(Square) findViewById(R.id.imageView3);
					table[3]=(Square) findViewById(R.id.imageView4);
					table[4]=(Square) findViewById(R.id.imageView5);
					table[5]=(Square) findViewById(R.id.imageView6);
					table[6]=(Square) findViewById(R.id.imageView7);
					table[7]=(Square) findViewById(R.id.imageView8);
					table[8]=(Square) findViewById(R.id.imageView9);
					table[9]=(Square) findViewById(R.id.imageView10);
					table[10]=(Square) findViewById(R.id.imageView11);
					table[11]=(Square) findViewById(R.id.imageView12);
					table[12]=(Square) findViewById(R.id.imageView13);
					table[13]=(Square) findViewById(R.id.imageView14);
					table[14]=(Square) findViewById(R.id.imageView15);
					table[15]=(Square) findViewById(R.id.imageView16);
					table[16]=(Square) findViewById(R.id.imageView17);
					table[17]=(Square) findViewById(R.id.imageView18);
					table[18]=(Square) findViewById(R.id.imageView19);
					table[19]=(Square) findViewById(R.id.imageView20);
			
					Button scoreButton = (Button) findViewById(R.id.score_button);
		    		scoreButton.setOnClickListener(new View.OnClickListener() {
				
						public void onClick(View v) {
							showScore();
						}
					});
			
					mChrono = (Chronometer)findViewById(R.id.chrono);
					mCounter = (TextView)findViewById(R.id.miss_count);					
			
					// newGame needs table, mCounter and mChrono set above, so it runs last.
					newGame();     	
				}
			});
			
			return null;
		}
    	
    }


    /* Carga la foto del contacto asociado al ID, escalada al tamaño pasado en el parámetro size. */
    public static Bitmap loadContactPhoto(ContentResolver cr, long id, int size) {
        // Returns null when the contact has no photo stream; otherwise decodes the stream and
        // scales it to size by size pixels with filtering.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) return null;
        
        return Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), size, size, true);
    }
 
    public void onClick(View arg) {
    	
    	// Clicks are ignored while a missed pair is still shown and after the game ends.
    	if(!showingResults && !gameFinished){
    		clicked = (Square) arg;
    		
    		// First card of a pair: reveal it and make it unclickable so the same square cannot be
    		// picked as the second card.
    		if(isFirst){
    			firstSelection = clicked;
    			firstSelection.setClickable(false);
    			clicked.setImageBitmap(faces.get(clicked.getNumber()));
    			isFirst=false;
    		}
    	    else{
    	    	clicked.setImageBitmap(faces.get(clicked.getNumber()));
    	    	clicked.setClickable(false);
    	    	// Two squares match when they carry the same face index; matched squares stay
    	    	// revealed and unclickable.
    	    	if(clicked.getNumber() == firstSelection.getNumber()){
    	    		firstSelection.startAnimation(AnimationUtils.loadAnimation(this, R.anim.hit));
        			clicked.startAnimation(AnimationUtils.loadAnimation(this, R.anim.hit));
    				pairs++;
    				// Ten pairs uncover all twenty squares, so the clock stops, the score switcher
    				// flips and the score screen opens.
    				if (pairs == 10){   						
    					gameFinished = true;
    					mChrono.stop();
    					clockTicking = false;
    					ViewSwitcher scoreSwitch = (ViewSwitcher) findViewById(R.id.scoreSwitcher);
    					scoreSwitch.showNext();
    					showScore();
    				}
    	    	}else{
    	    		firstSelection.startAnimation(AnimationUtils.loadAnimation(this, R.anim.miss));
    				clicked.startAnimation(AnimationUtils.loadAnimation(this, R.anim.miss));
    				misses++;
    				mCounter.setText(Integer.toString(misses));
    				// Blocks clicks for 1000 ms so both faces stay visible before they turn back
    				// to question marks and become clickable again.
    				showingResults = true;
    				Handler handler = new Handler();
    				handler.postDelayed(new Runnable(){
    					public void run(){
    						firstSelection.setImageResource(R.drawable.question);
    						clicked.setImageResource(R.drawable.question);
    						clicked.setClickable(true);
    						firstSelection.setClickable(true);
    						showingResults=false;
    					}
    				}, 1000);
    	    	}
    	    	
    			// Either way, the next click starts a new pair.
    			isFirst=true;
    		}
    	}
    	    	
    }
          
    /**
     * Resets the board and counters; setTable reshuffles numbers on the same Square views and
     * reuses the current faces list.
     */
    public void newGame() {
    		
		for(int i=0;i<table.length;i++)
			table[i].setImageResource(R.drawable.question);
		setTable();
		isFirst = true;
		showingResults = false;
		gameFinished = false;
		pairs = 0;
		misses = 0;
		lastPause = 0;
		mCounter.setText(Integer.toString(misses));
		// Setting the base to now makes the chronometer count from zero.
		mChrono.setBase(SystemClock.elapsedRealtime());
		mChrono.setText("00:00");
		mChrono.start();
		clockTicking = true;
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// mChrono is null until LoadImages wires the board, so a pause during loading records
    	// nothing.
    	if (mChrono != null){
    		lastPause = SystemClock.elapsedRealtime();
    		mChrono.stop();
    		clockTicking = false;
    	}
    	
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if (!clockTicking && mChrono != null && !gameFinished){
    		// Moves the base forward by the paused time so the display resumes where it stopped.
    		// For example, paused at 40 s for 15 s, the base moves 15 s later and the display
    		// reads 00:40 again.
    		mChrono.setBase(mChrono.getBase() + SystemClock.elapsedRealtime() - lastPause);
    		mChrono.start();
    		clockTicking = true;
    	}
    	// A new interstitial is requested on every resume and kept in the static field for
    	// ScoreActivity.
    	ad = new InterstitialAd(this);
        ad.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = new AdRequest.Builder().build();

        ad.loadAd(adRequest);
    }

    private void showScore() {
    	Intent i = new Intent(this, ScoreActivity.class);
    	i.putExtra("misses", misses);
    	int seconds = 0;
    	// Reads the time from the chronometer's mm:ss text; "01:25" gives 60 + 25 = 85. Text that
    	// doesn't split into exactly two fields leaves seconds at 0.
    	String[] array = mChrono.getText().toString().split(":");
    	if (array.length == 2)
    		seconds = (Integer.parseInt(array[0])*60) + Integer.parseInt(array[1]); 
    	i.putExtra("seconds", seconds);
        i.putExtra("color", backColor);
    	
    	// The result code sent back by ScoreActivity is handled in onActivityResult.
    	startActivityForResult(i, 0);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 comes from ScoreActivity.play: it flips the score switcher back and replays with
		// the same faces. Code 2 comes from playDifferent and rebuilds everything, reloading the
		// photos.
		if (resultCode == 1){
			ViewSwitcher scoreSwitch = (ViewSwitcher) findViewById(R.id.scoreSwitcher);
			scoreSwitch.showNext();
			newGame();
		}else if(resultCode == 2){
			loadGame();
		}
	}
    
    /* Array con las imágenes de la carpeta drawable */
    public int[] getAndroidFaces(){
    	// Ten built-in faces, taken in order when padding a short contact list.
    	int[] faces = {
    			R.drawable.emo_im_cool,
    			R.drawable.emo_im_money_mouth, 
    			R.drawable.emo_im_lips_are_sealed,
    			R.drawable.emo_im_tongue_sticking_out, 
    			R.drawable.emo_im_surprised,
    			R.drawable.emo_im_kissing,
    			R.drawable.emo_im_angel,
    			R.drawable.emo_im_happy,
    			R.drawable.emo_im_yelling,
    			R.drawable.emo_im_crying
    		};
    	return faces;
    }

    /* Asigna a cada celda del tablero un número del 0 al 9. Por cada uno habra 2 imágenes. */
	public void setTable() {
		// Counts how many squares each face index 0..9 has received.
		int[] cont_used = new int[10];
		
		Random r = new Random();
		// Every square gets its position, this activity as its click listener and a face index.
		for(int i=0;i<table.length;i++){
			table[i].setPosition(i);
			table[i].setOnClickListener(this);
			setPhoto(table[i], cont_used, r);
		}
	}

	private void setPhoto(Square square, int[] cont_used, Random r) {
		int ran;
		// Draws again until it hits an index used fewer than twice. Twenty squares and ten indexes
		// of two each means every index ends on exactly two squares, and the last square finds
		// only one index left.
		do{
			ran = r.nextInt(10);
		}while(cont_used[ran]>1);
		cont_used[ran]++;
		square.setNumber(ran);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The score item opens the score screen only after the game ends; onPrepareOptionsMenu
		// also disables it before then.
		if (item.getItemId() == R.id.menuScore){
			if(gameFinished)
				showScore();
		} else {
			switch (item.getItemId()) {
				case R.id.black:
			        this.backColor = Color.BLACK;
					break;
				case R.id.red:
			        this.backColor = 0xFFD53145;
					break;
				case R.id.blue:
			        this.backColor = 0xFFAEBEF4;
					break;
				case R.id.green:
			        this.backColor = 0xFF3CAE14;
					break;
				default:
					break;
			}
			// Only the game layout is repainted here; the loading layout gets backColor on the
			// next loadGame, and the score screen gets it through showScore.
			item.setChecked(true);
	        findViewById(R.id.mainLayout).setBackgroundColor(this.backColor);
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem score = menu.findItem(R.id.menuScore);
		if (gameFinished)
			score.setEnabled(true);
		else
			score.setEnabled(false);

		return super.onPrepareOptionsMenu(menu);
	}

}
