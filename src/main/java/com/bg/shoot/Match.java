/*
 * Runs one timed shooting serie and plays its sound and speech cues. Start speaks the load
 * message, then each step hands over to the next: afterSpeech waits for the speech engine,
 * warningTimer counts down the stored loading time, a spoken warning and closeTime later
 * closeTarget plays the close sound, openTargetTimer counts down openTime, and shootTimer counts
 * down serieTime, beeping when shooting may begin. shootTimer loops back to closeTarget until
 * iterationLeft runs out. A phase keeps its CountDownTimer in downTimer and every delayed step
 * goes through mHandler, so Stop and onDestroy can cancel whichever phase is active.
 */
package com.bg.shoot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class Match extends Activity implements TextToSpeech.OnInitListener{
	private MediaPlayer mOpenTarget;
	private MediaPlayer mCloseTarget;
	private MediaPlayer mFirstShoot;
	private MediaPlayer mEnd;
	private TextView mTextField;
	private CountDownTimer downTimer;
	private Handler mHandler = new Handler();
	/**
	 * Seconds left at or below which the loading countdown turns red.
	 */
	private long redLimit = 5;
	private TextToSpeech mTts;
	private static String PREFS_TIMES = "PREFS_TIMES";
	private String mLoad;
	private String mWarning;
	private Button bStart, bStop, main;
	private RatingBar loadingTimeBar, firstShootTimeBar;
	/**
	 * Durations in whole seconds and the repetition count from the intent extras, 0 when an extra
	 * is absent; iterationLeft is reset from serieIteration on each Start.
	 */
	long closeTime=0;
	long openTime=0;
	long serieTime=0;
	long serieIteration=0;
	long iterationLeft=0;
	
	RatingBar.OnRatingBarChangeListener firstShootTimeBarListener = new RatingBar.OnRatingBarChangeListener() {			
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			Toast.makeText(Match.this, rating + " s", Toast.LENGTH_SHORT).show();
			// Uses the ratio computed by BGShootActivity, so a rating maps to the same stored
			// seconds on both screens.
			setPrefs(BGShootActivity.FIRST_SHOOT_TIME, Math.round(rating*BGShootActivity.firstShootRatio));	
		}
	};
	
	RatingBar.OnRatingBarChangeListener loadingTimeBarListener = new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				Toast.makeText(Match.this, (rating*BGShootActivity.loadingTimeRatio) + " s", Toast.LENGTH_SHORT).show();
				setPrefs(BGShootActivity.LOADING_TIME, Math.round(rating*BGShootActivity.loadingTimeRatio));
				// Reads the value back so the idle display shows the new loading time before
				// Start.
				mTextField.setText(getPrefs(BGShootActivity.LOADING_TIME) + " s");
			}
		};
		
	View.OnClickListener mStartListener = new View.OnClickListener() { 
	       public void onClick(View v) { 
	        // Locks the controls during a run, since shootTimer reads FIRST_SHOOT_TIME from
	        // preferences on every tick.
	        bStart.setEnabled(false);
	        bStop.setEnabled(true);
	        loadingTimeBar.setEnabled(false);
	        firstShootTimeBar.setEnabled(false);
			//Show and speak the load message before starting the timer
			Toast.makeText(Match.this, R.string.text_load, Toast.LENGTH_LONG).show();
			mTts.speak(mLoad, TextToSpeech.QUEUE_FLUSH, null);
			//Start the timer for Loading time and  open/close target once the message is spoken
			iterationLeft = serieIteration;
			// speak() returns at once, so afterSpeech waits until the load message has been spoken
			// before the loading countdown starts; stored seconds become milliseconds and the
			// display refreshes every 10 ms.
			afterSpeech(() -> warningTimer(getPrefs(BGShootActivity.LOADING_TIME)*1000, 10), 0);

	       } 
	    };
	    
	View.OnClickListener mStopListener = new View.OnClickListener() { 
	       public void onClick(View v) { 
	       	
	    	mTextField.setTextColor(Color.WHITE);
	    	// Drops pending afterSpeech polls and delayed steps, then cancels the running
	    	// countdown; without both, a later phase could still start after Stop.
	    	mHandler.removeCallbacksAndMessages(null);
	    	if(downTimer != null) downTimer.cancel();
	        bStart.setEnabled(true);
	        bStop.setEnabled(false);
			loadingTimeBar.setEnabled(true);
			firstShootTimeBar.setEnabled(true);
	    }};
	    
	View.OnClickListener backToMainListener = new View.OnClickListener() { 
		public void onClick(View v) { 
	       	
		// The new main menu runs its onCreate again, recomputing the static ratios this screen
		// uses.
		Intent intent = new Intent(Match.this.getApplicationContext(), BGShootActivity.class);
		startActivity(intent); 
		finish();
		} };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.match);
        
        Bundle extras = getIntent().getExtras();
        // Values are whole seconds; each timer multiplies them by 1000 when it starts.
        closeTime = extras.getInt(BGShootActivity.CLOSE_TIME);
        openTime = extras.getInt(BGShootActivity.OPEN_TIME);
        serieTime = extras.getInt(BGShootActivity.SERIE_TIME);
        serieIteration = extras.getInt(BGShootActivity.SERIE_ITERATION);

      //Create and initialize TTS engine
		mTts = new TextToSpeech(this, this);
		//Get strings resources for TTS
		mLoad = getString(R.string.text_load);
		mWarning = getString(R.string.text_warning);
				
		//Get resources for mediaPlayer
		mCloseTarget = MediaPlayer.create(this, R.raw.start);
		mOpenTarget = MediaPlayer.create(this, R.raw.start);
		mFirstShoot = MediaPlayer.create(this, R.raw.beep);
		mEnd = MediaPlayer.create(this, R.raw.end);
	
		mTextField = (TextView) findViewById(R.id.text);
        mTextField.setText(getPrefs(BGShootActivity.LOADING_TIME) + " s");
        mTextField.setTextColor(Color.WHITE);
        
		//Get button resources
		bStart = (Button) findViewById(R.id.start);
		bStart.setOnClickListener(mStartListener);
		bStop = (Button) findViewById(R.id.stop);
		bStop.setOnClickListener(mStopListener);
		bStop.setEnabled(false);
		main = (Button) findViewById(R.id.mainMenu);
		main.setOnClickListener(backToMainListener);
    	//Get the sliderbars and slide them to saved values 
        loadingTimeBar = (RatingBar) findViewById(R.id.loadingTimeBar);
        loadingTimeBar.setOnRatingBarChangeListener(loadingTimeBarListener);
        // Divides the stored seconds by the shared ratio, the same conversion BGShootActivity
        // applies to its own loading bar.
        loadingTimeBar.setProgress(Math.round((getPrefs(BGShootActivity.LOADING_TIME)/BGShootActivity.loadingTimeRatio)));
        
        firstShootTimeBar = (RatingBar) findViewById(R.id.firstShootTimeBar); 
        firstShootTimeBar.setOnRatingBarChangeListener(firstShootTimeBarListener);
        firstShootTimeBar.setProgress(getPrefs(BGShootActivity.FIRST_SHOOT_TIME));

    }
    
    @Override
    protected void onDestroy() {
    	//Stop the timers and release the speech engine and the sounds
    	mHandler.removeCallbacksAndMessages(null);
    	// Timers are stopped before the players are released because their callbacks call start()
    	// on those players.
    	if(downTimer != null) downTimer.cancel();
    	mTts.shutdown();
    	mCloseTarget.release();
    	mOpenTarget.release();
    	mFirstShoot.release();
    	mEnd.release();
    	super.onDestroy();
    }
    
	//Run next delay milliseconds after the speech ends, without blocking the UI thread
	private void afterSpeech(final Runnable next, final long delay) {
		mHandler.post(new Runnable() {
			public void run() {
				// Polls every 10 ms on the UI thread by reposting the same Runnable, which Stop's
				// removeCallbacksAndMessages cancels. The delay counts only after speaking ends:
				// closeTime 1 plays the close sound 1000 ms after the warning.
				if(mTts.isSpeaking()) {
					mHandler.postDelayed(this, 10);
				} else {
					mHandler.postDelayed(next, delay);
				}
			}
		});
	}
	
  //Loading timer in milliseconds, then warns and closes the target
	private void warningTimer(long startTime, long interval) {
		downTimer = new CountDownTimer(startTime,interval) {
			@Override
			public void onTick(long millisUntilFinished) 
			{
					// Truncating division: 5999 ms left shows 5 s and already falls within
					// redLimit.
					long currentTime = millisUntilFinished/1000;
					mTextField.setText(currentTime+" s");
					if(currentTime <= redLimit){
						mTextField.setTextColor(Color.RED);
					}
			}

			@Override
			public void onFinish() 
			{
				// Resets the red colour set during the last seconds of loading.
				mTextField.setTextColor(Color.WHITE);
				//Use TTS to speak the warning message
				mTts.speak(mWarning, TextToSpeech.QUEUE_FLUSH, null);
				//Wait for closeTime after it and play the close target sound
				afterSpeech(() -> closeTarget(), closeTime*1000);
			}
		}.start();
	}
	
	//Close the target and start the countdown before it opens
	private void closeTarget() {
		Toast.makeText(this, R.string.text_closeTarget, Toast.LENGTH_SHORT).show();
		mCloseTarget.start();
		// Every iteration re-enters here, so each serie gets its own openTime countdown, e.g. 7 s
		// for the 7 s presets.
		openTargetTimer(openTime*1000, 10);
	}
	
	//Countdown in milliseconds before the target opens
	private void openTargetTimer(long startTime, long interval) {
		downTimer = new CountDownTimer(startTime,interval) {
			@Override
			public void onTick(long millisUntilFinished) 
			{
					long currentTime = millisUntilFinished/1000;
					mTextField.setText(currentTime+" s");
			}

			@Override
			public void onFinish() 
			{
				Toast.makeText(Match.this, R.string.text_openTarget, Toast.LENGTH_LONG).show();
				mOpenTarget.start();
				// Shooting time starts as the open sound plays.
				shootTimer(serieTime*1000, 10);
			}
		}.start();
	}
	
	//Shoot timer in milliseconde used to prompt when the shooter can shoot
	private void shootTimer(long startTime, long interval) {
		downTimer = new CountDownTimer(startTime,interval) {
			@Override
			public void onTick(long millisUntilFinished) 
			{
					long currentTime = millisUntilFinished/1000;
					// startTime is the captured parameter, so serieTimer is the full serie length
					// in seconds.
					long serieTimer = startTime/1000;
					//Sound alert to tell that the shooter can start shooting 
					if(currentTime == (serieTimer - (getPrefs(BGShootActivity.FIRST_SHOOT_TIME) / BGShootActivity.firstShootRatio))){
						mFirstShoot.start();
					}
					mTextField.setText(currentTime+" s");
			}

			@Override
			public void onFinish() 
			{
				//Close the target again until the last iteration of the serie
				if(--iterationLeft > 0){
					closeTarget();
					return;
				}
				Toast.makeText(Match.this, R.string.label_finish, Toast.LENGTH_LONG).show();
				mEnd.start();
				mTextField.setText(R.string.label_finish);
				// Restores the idle state that Start changed, as Stop does.
				bStart.setEnabled(true);
		        bStop.setEnabled(false);
				loadingTimeBar.setEnabled(true);
				firstShootTimeBar.setEnabled(true);
			}
		}.start();
	}
	
	/**
	 * Same preferences file and keys as BGShootActivity; missing keys read as 0.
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
		editor.commit();
	}
	
	public void onInit(int status)
	{
		//Check language status
		mTts.isLanguageAvailable(Locale.US);
		mTts.isLanguageAvailable(Locale.FRANCE);
	}
	
}
