/*
 * Main menu that lets the shooter pick a timed serie and tune two stored times. Each serie button
 * starts Match with intent extras giving the close, open and serie durations in seconds and the
 * number of repetitions, then finishes itself. The two rating bars turn a star rating into seconds
 * through the static ratios computed in onCreate and save the result in the PREFS_TIMES
 * preferences, which Match reads back through the same keys. Match also uses these static ratios,
 * so onCreate here must run in the process before Match converts any bar value.
 */
package com.bg.shoot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

public class BGShootActivity extends Activity {
	
	/**
	 * LOADING_TIME and FIRST_SHOOT_TIME are keys in the preferences file; the other four are names
	 * of int intent extras read by Match.onCreate.
	 */
	public static final String LOADING_TIME = "LOADING_TIME";
	public static final String OPEN_TIME = "OPEN_TIME";
	public static final String CLOSE_TIME = "CLOSE_TIME";
	public static final String SERIE_TIME = "SERIE_TIME";
	public static final String SERIE_ITERATION = "SERIE_ITERATION";
	public static final String FIRST_SHOOT_TIME = "FIRST_SHOOT_TIME";
	private static String PREFS_TIMES = "PREFS_TIMES";
	/**
	 * Seconds per unit of rating on each bar. They are static so Match can convert its own bars
	 * the same way, and they stay 0 until onCreate here has run.
	 */
	public static float loadingTimeRatio;
	public static float firstShootRatio;
	/**
	 * Loading time in seconds, used both as the first-run default and as the full range of the
	 * loading bar; MAX_SHOOT_TIME is the full range of the first shoot bar.
	 */
	public static final int MAX_LOADING_TIME = 60;
	public static final int MAX_SHOOT_TIME = 5;
	private Button serie3x7s;
	private Button serie150s;
	private Button serie20s;
	private Button serie10s;
	private Button serie8s;
	private Button serie6s;
	private Button serie4s;
	
	
	RatingBar.OnRatingBarChangeListener firstShootTimeBarListener = new RatingBar.OnRatingBarChangeListener() {			
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			Toast.makeText(BGShootActivity.this, rating + " s", Toast.LENGTH_SHORT).show();
			// Scales the rating into the stored value: with 5 stars of step 1 the ratio is 5 / 5 =
			// 1, so a rating of 2 saves 2.
			setPrefs(FIRST_SHOOT_TIME, Math.round(rating*firstShootRatio));	
		}
	};
	
	RatingBar.OnRatingBarChangeListener loadingTimeBarListener = new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				Toast.makeText(BGShootActivity.this, (rating*loadingTimeRatio) + " s", Toast.LENGTH_SHORT).show();
				// With 6 stars of step 1 the ratio is 10, so a rating of 3 shows 30.0 s and saves
				// 30, the number of seconds Match counts down before a serie.
				setPrefs(LOADING_TIME, Math.round(rating*loadingTimeRatio));
			}
		};

	/**
	 * 3 x 7 s preset: 1 s after the spoken warning the target closes, opens 7 s later for a 7 s
	 * serie, and Match runs the close-open-shoot cycle three times.
	 */
	View.OnClickListener serie3x7sListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent(getApplicationContext(), Match.class);
			intent.putExtra(CLOSE_TIME, 1);	
			intent.putExtra(OPEN_TIME, 7); 
			intent.putExtra(SERIE_TIME, 7);
			intent.putExtra(SERIE_ITERATION, 3);
			startActivity(intent);
			// finish() removes the menu, so Match's main menu button starts a fresh instance,
			// which recomputes the static ratios.
			finish();
		}
	};

	/**
	 * Single 150 s serie with the same 1 s close delay and 7 s before opening; the 20 s and 10 s
	 * presets differ only in SERIE_TIME.
	 */
	View.OnClickListener serie150sListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent(BGShootActivity.this, Match.class);
			intent.putExtra(CLOSE_TIME, 1);	
			intent.putExtra(OPEN_TIME, 7); 
			intent.putExtra(SERIE_TIME, 150);
			intent.putExtra(SERIE_ITERATION, 1);
			startActivity(intent);
			finish();
		}
	};

	View.OnClickListener serie20sListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent(BGShootActivity.this, Match.class);
			intent.putExtra(CLOSE_TIME, 1);	
			intent.putExtra(OPEN_TIME, 7); 
			intent.putExtra(SERIE_TIME, 20);
			intent.putExtra(SERIE_ITERATION, 1);
			startActivity(intent);
			finish();
		}
	};
	View.OnClickListener serie10sListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent(BGShootActivity.this, Match.class);
			intent.putExtra(CLOSE_TIME, 1);	
			intent.putExtra(OPEN_TIME, 7); 
			intent.putExtra(SERIE_TIME, 10);
			intent.putExtra(SERIE_ITERATION, 1);
			startActivity(intent);
			finish();
		}
	};
	/**
	 * The short presets allow only 3 s between the close sound and the opening; 8 s, 6 s and 4 s
	 * differ only in SERIE_TIME.
	 */
	View.OnClickListener serie8sListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent(BGShootActivity.this, Match.class);
			intent.putExtra(CLOSE_TIME, 1);	
			intent.putExtra(OPEN_TIME, 3); 
			intent.putExtra(SERIE_TIME, 8);
			intent.putExtra(SERIE_ITERATION, 1);
			startActivity(intent);
			finish();
		}
	};
	View.OnClickListener serie6sListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent(BGShootActivity.this, Match.class);
			intent.putExtra(CLOSE_TIME, 1);	
			intent.putExtra(OPEN_TIME, 3); 
			intent.putExtra(SERIE_TIME, 6);
			intent.putExtra(SERIE_ITERATION, 1);
			startActivity(intent);
			finish();
		}
	};
	View.OnClickListener serie4sListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent(BGShootActivity.this, Match.class);
			intent.putExtra(CLOSE_TIME, 1);	
			intent.putExtra(OPEN_TIME, 3); 
			intent.putExtra(SERIE_TIME, 4);
			intent.putExtra(SERIE_ITERATION, 1);
			startActivity(intent);
			finish();
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        //Default times until the user sets them
        if(!getSharedPreferences(PREFS_TIMES,0).contains(LOADING_TIME)){
        	setPrefs(LOADING_TIME, MAX_LOADING_TIME);
        	setPrefs(FIRST_SHOOT_TIME, 1);
        }
        
        serie3x7s = (Button) findViewById(R.id.serie3x7s);
        serie3x7s.setOnClickListener(this.serie3x7sListener);
        
        serie150s = (Button) findViewById(R.id.serie150s);
        serie150s.setOnClickListener(this.serie150sListener);
        
        serie20s = (Button) findViewById(R.id.serie20s);
        serie20s.setOnClickListener(this.serie20sListener);
        
        serie10s = (Button) findViewById(R.id.serie10s);
        serie10s.setOnClickListener(this.serie10sListener);
        
        serie8s = (Button) findViewById(R.id.serie8s);
        serie8s.setOnClickListener(this.serie8sListener);
        
        serie6s = (Button) findViewById(R.id.serie6s);
        serie6s.setOnClickListener(this.serie6sListener);
        
        serie4s = (Button) findViewById(R.id.serie4s);
        serie4s.setOnClickListener(this.serie4sListener);
        
        RatingBar loadingTimeBar = (RatingBar) findViewById(R.id.loadingTimeBar); 
        loadingTimeBar.setOnRatingBarChangeListener(loadingTimeBarListener);
        // Seconds divided by the bar range, truncated to whole seconds: 6 stars of step 1 give 60
        // / 6 = 10, while 7 stars would give 8 rather than 8.57.
        loadingTimeRatio = (int) (MAX_LOADING_TIME / (loadingTimeBar.getNumStars() * loadingTimeBar.getStepSize()));
        // Converts the stored seconds back into bar units, e.g. 60 s / 10 = 6.
        loadingTimeBar.setProgress(Math.round(getPrefs(LOADING_TIME)/loadingTimeRatio));
       
		//Don't forget to set rating ratio !
        RatingBar firstShootTimeBar = (RatingBar) findViewById(R.id.firstShootTimeBar); 
        firstShootTimeBar.setOnRatingBarChangeListener(firstShootTimeBarListener);
        float maxRating = firstShootTimeBar.getNumStars() * firstShootTimeBar.getStepSize();
        // Unlike the loading ratio this one keeps its fraction: 5 stars of step 0.5 give 5 / 2.5 =
        // 2.
        firstShootRatio = MAX_SHOOT_TIME / maxRating;
        firstShootTimeBar.setProgress(Math.round(getPrefs(FIRST_SHOOT_TIME)*firstShootRatio));
        
    }
    
	/**
	 * Returns the stored int, or 0 when the key was never written.
	 */
	public int getPrefs(String key){
		SharedPreferences settings = getSharedPreferences(PREFS_TIMES,0);
		return settings.getInt(key, 0);
	}
	
	public void setPrefs(String key, int value){
		//Get and set the prefs to store times 
		SharedPreferences settings = getSharedPreferences(PREFS_TIMES,0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		// commit() stores the value before returning, on the calling UI thread.
		editor.commit();
	}
}
