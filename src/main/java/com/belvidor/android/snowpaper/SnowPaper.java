package com.belvidor.android.snowpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class SnowPaper extends WallpaperService {

	//custom settings
	public static final String PREFS_NAME = "snowpaper_prefs";
	
	//Handler to handle wallpaper draw events
	private final Handler mHandler = new Handler();


	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new CubeEngine(this);
	}

	/**
	 * Wallpaper engine that animates falling snow over a background picture. Flakes can stick in
	 * place, be knocked loose by touch, and be re-scattered by shaking. Every frame is drawn by
	 * drawFrame, which posts itself again through mHandler while visible.
	 */
	class CubeEngine extends Engine implements OnSharedPreferenceChangeListener, SensorEventListener {

		//background fade in settings
		private final Paint mBGFadeInPaint = new Paint();
		private static final int BG_FADE_IN_START = 0;
		private static final int BG_FADE_IN_END = 51; //should be 255 / 5 (see where alpha is changed)
		
		//Context
		private Context mContext;
		
		//prefs
		private SharedPreferences mPrefs;
		
		//last touch position
		private float mTouchX = 50;                 
	    private float mTouchY = 50;
	    
	    private Bitmap mSnowFlake;
	    private Bitmap mSnowFlakeSmall;
	    private Bitmap mSnowFlakeStuck;
	    private Bitmap mBubble;
	    private Bitmap mOverlay;
	    
	    private int mCanvasHeight=800;
	    private int mCanvasWidth=480;
	    private static final int NUM_FLAKES = 500;

	    private boolean mVisible;
	    
	    private int mResetting = -1;
	    private int mPreResetFlakes[][];
	    private boolean mSnowSettled = true;
	    private boolean mUnstickingFlakes = false;
	    private boolean mForceUnstickAll = false;
	    private int[][] mFlakesPos; //x, y position of each flake
	    private boolean[] mFlakeStuck; //whether flake has stuck
	    private Bitmap flakes[]; //flakes
	    private float mBGOffsetX = -240;
	    
	    //Random Background settings
	    private boolean mRandomBg = false;
	    private Bitmap mBackgroundImage;
	    private Bitmap mFadeInBackgroundImage;
	    private Random mRandom;
	    private final static int BG_RANDOM_MS = 30000 * 60; // do the bg switch every 30 minutes
	    private long mRandomBGLastUpdate = -1; //when random bg was changed
	    private int mBGFadeInStage = -1; //count frames to fade in new image (starting from 0, finishing at BG_FADE_IN_END)
	    
	    //private float speed vec for snow
	    private float mGravityXVec = 0.0f;
	    private float mGravityYVec = 1.0f;
	    private float mGravityRawXVec = 0.0f;

	    //bg images available for random selection
	    private int allBGs[] = {
	    			R.drawable.angel_800x960,
	    			R.drawable.bigben_800x960,
	    			R.drawable.buckingham_palace_800x960,
	    			R.drawable.bus_800x960,
	    			R.drawable.castle_800x960,
	    			R.drawable.cliffsofdover_800x960,
	    			R.drawable.forthbridge_800x960,
	    			R.drawable.phonebooth_800x960,
	    			R.drawable.pobox_800x960,
	    			R.drawable.queensguard_800x960,
	    			R.drawable.stonehenge_800x960,
	    			R.drawable.towerbridge_800x960
	    };
	    
	    private final Runnable mDrawLoop = new Runnable() {
	        public void run() {
            	
	        	// Also runs while a fade is pending. setRandomBG only acts while mRandomBg is
	        	// true.
	        	if(mRandomBg || mBGFadeInStage != -1)
	            	setRandomBG(false);
	        	
	        	drawFrame();
	        	
	        }
	    };
	    private SensorManager mSensorManager;

	    public CubeEngine(Context context) {
	    	//load resources
	    	Resources res = context.getResources(); 
	        mSnowFlake = BitmapFactory.decodeResource(res, R.drawable.snow9);
	        mSnowFlakeSmall = BitmapFactory.decodeResource(res, R.drawable.snow6);
	        
	        mSnowFlakeStuck = BitmapFactory.decodeResource(res, R.drawable.snow_stuck);
	        mBubble = BitmapFactory.decodeResource(res, R.drawable.bubble);
	        mOverlay = BitmapFactory.decodeResource(res, R.drawable.overlay);
	        
	        mBGFadeInPaint.setAlpha(0);
	        
	        mContext = context; //store the context
	        mRandom = new Random();
	        
	        // The surface size is not known yet, so this scatters flakes over the default 480x800.
	        // It also starts a drop-in, so the unforced reset in onSurfaceChanged is ignored until
	        // that finishes and the snow settles.
	        resetFlakes(false);
	        flakes = new Bitmap[7]; //load the flakes into array
        	flakes[0]=BitmapFactory.decodeResource(res, R.drawable.flake0);
        	flakes[1]=BitmapFactory.decodeResource(res, R.drawable.flake1);
        	flakes[2]=BitmapFactory.decodeResource(res, R.drawable.flake2);
        	flakes[3]=BitmapFactory.decodeResource(res, R.drawable.flake3);
        	flakes[4]=BitmapFactory.decodeResource(res, R.drawable.flake4);
        	flakes[5]=BitmapFactory.decodeResource(res, R.drawable.flake5);
        	flakes[6]=BitmapFactory.decodeResource(res, R.drawable.flake6);
	        
	        //Monitor the accelerometer
	        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	        mSensorManager.registerListener(
	                this,
	                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	                SensorManager.SENSOR_DELAY_UI);
	        
	        //Monitor prefs
	        mPrefs = SnowPaper.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	        mPrefs.registerOnSharedPreferenceChangeListener(this);
	        // A null key applies the stored choice at start-up, defaulting to "random".
	        onSharedPreferenceChanged(mPrefs, null);
	    }

	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    	String valString = sharedPreferences.getString("snow_background", "random");
            Log.d("Snow", "SharedPrefs changed to: " + valString);
            if("random".equals(valString)) {
            	setRandomBG(true); //TODO: might need to check that the current bg wasnt random already
        	} else {
        		// Clears random mode and any pending fade, so a later fade cannot replace the
        		// picture chosen here.
        		cancelRandom();
        		
        		//if not random the value names the drawable to use
        		Resources res = mContext.getResources();
        		
        		int bgResID = res.getIdentifier(valString, "drawable", mContext.getPackageName());
        		// getIdentifier returns 0 when no drawable has this name.
        		if(bgResID == 0) {
        			bgResID = R.drawable.buckingham_palace_800x960;
        		}
        		mBackgroundImage = BitmapFactory.decodeResource(res, bgResID);
        		Log.d("snow", "background image updated to " + bgResID);
        	}
	    }
	    
	    private void cancelRandom() {
	    	
	    	mRandomBg = false;
	    	mBGFadeInStage = -1; //cancel pending fade in
	    	
	    }

		//Use these parameters in draw frame
		private void setRandomBG(boolean forcenew){
		    	if(forcenew)
		    		mRandomBg = true;
		    	
		    	if(mRandomBg) {
		    		//handle fade in modes
		    		if(mBGFadeInStage >= 0) { //currently doing fade in
		    			
		    			mBGFadeInStage++; //next step of fade
		    			// Stage 0..51 maps to alpha 0..255 in steps of 5, so a fade takes 51
		    			// frames.
		    			mBGFadeInPaint.setAlpha(mBGFadeInStage * 5);
		    			if(mBGFadeInStage >= BG_FADE_IN_END) {
		    				//swap images
		    				mBGFadeInStage = -1;
		    				mBGFadeInPaint.setAlpha(0);
		    				mBackgroundImage = mFadeInBackgroundImage;
		    				mFadeInBackgroundImage = null;
		    			}
		    			
		    		} else if (forcenew || System.currentTimeMillis() > mRandomBGLastUpdate + BG_RANDOM_MS) { //should we change the background now? - no fading in progress
		    			
		    			try {
			    			int newBGResId = allBGs[mRandom.nextInt(allBGs.length)];
			    			mFadeInBackgroundImage = BitmapFactory.decodeResource(mContext.getResources(), newBGResId);
			    			mRandomBGLastUpdate = System.currentTimeMillis();
			    			// Set only after the decode succeeds. If it throws, no fade starts and
			    			// the timer is not reset, so the next frame tries again.
			    			mBGFadeInStage = BG_FADE_IN_START; //at the start of a fade in now
		    			} catch (Exception e) {
		    				//catch any null pointers
		    			}
		    		}
		    	}
		    }
		    
		    
		//scatter the flakes again and start the drop-in animation
		private void resetFlakes(boolean forceReset) {
			
			// A call made while a drop-in is running (mResetting > 0), or while snow is still
			// falling and the call isn't forced, does nothing.
			if(mResetting <=0 && (mSnowSettled || forceReset)) { //no reset running and snow settled (or forced)
				mSnowSettled = false;
				// Used both as a countdown and as a y threshold. It starts at 1000 and drops by 40
				// each frame, so the drop-in lasts 1000 / 40 = 25 frames. During that time any
				// flake stored above this line is drawn below it.
				mResetting=1000;
				if(forceReset) {
					// Kept so a shake-triggered reset can return on-screen flakes to their old
					// heights instead of dropping everything in from below.
					mPreResetFlakes = mFlakesPos; //save old positions of flakes
				} else {
					mPreResetFlakes = null; //no old positions to restore
				}
				
				mFlakesPos = new int[NUM_FLAKES][2];
				mFlakeStuck = new boolean[NUM_FLAKES];
				for(int i=0; i<NUM_FLAKES; i++) {
					
					mFlakesPos[i][0] = mRandom.nextInt(mCanvasWidth);
					// nextInt needs a positive bound, so this expects a canvas taller than 150
					// pixels.
					mFlakesPos[i][1] = mRandom.nextInt(mCanvasHeight-150);
					mFlakeStuck[i] = false;
				}
			}
		}

	    @Override
	    public void onCreate(SurfaceHolder surfaceHolder) {
	        super.onCreate(surfaceHolder);

	        // By default we don't get touch events, so enable them.
	        setTouchEventsEnabled(true);
	    }

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        
	            try
	            {
	            	
	            	mHandler.removeCallbacks(mDrawLoop); //kill the draw loop
	            	mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	            	mSensorManager.unregisterListener(this); //unregister the sensors
	            	
	            	
	            }
	            catch (Exception e) {}
	        
	    }

	    /*
	     * Makes WP stop when not visible - remember to set these values from stored prefs?
	     * @see android.service.wallpaper.WallpaperService.Engine#onVisibilityChanged(boolean)
	     */
	    @Override
	    public void onVisibilityChanged(boolean visible) {
	        mVisible = visible;
	        if (visible) {
	            // mVisible is set first because drawFrame reschedules itself only while it is
	            // true.
	            drawFrame();
	            
	        } else {
	            mHandler.removeCallbacks(mDrawLoop);
	        }
	    }

	    @Override
	    public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
	            int height) {
	        super.onSurfaceChanged(holder, format, width, height);
	        
	        mCanvasHeight=height;
	        mCanvasWidth=width;
	        
	        resetFlakes(false);
	        
	        drawFrame();
	    }

	    @Override
	    public void onSurfaceCreated(SurfaceHolder holder) {
	        super.onSurfaceCreated(holder);
	    }

	    @Override
	    public void onSurfaceDestroyed(SurfaceHolder holder) {
	        super.onSurfaceDestroyed(holder);
	        mVisible = false;
	        mHandler.removeCallbacks(mDrawLoop);
	    }
	    
	    /**
	     * Called when the offset changes for home screen scrolling, so we can move the
	     * background in case we're using a wider-than-screen wallpaper.
	     */
	    @Override
	    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
	            float yOffsetStep, int xPixelOffset, int yPixelOffset) {
	        // Stuck flakes are all dropped on the next settled frame. The unforced reset below
	        // only starts if the snow has already settled.
	        mForceUnstickAll = true;
	        mBGOffsetX = xPixelOffset;
	        drawFrame();
	        resetFlakes(false);
	    }

	    @Override
	    public void onTouchEvent(MotionEvent event) {
	        super.onTouchEvent(event);
	        mUnstickingFlakes = true;
	        mTouchX = event.getX();
	        mTouchY = event.getY();
	    }

	    /**
	     * draws a single frame.
	     */
	    void drawFrame() {
	        final SurfaceHolder holder = getSurfaceHolder();
	        Canvas c = null;
	        try {
	            c = holder.lockCanvas();
	            if (c != null) {
	               	
                    c.drawColor(Color.BLACK);
                    if(mBackgroundImage!=null)
                    	c.drawBitmap(mBackgroundImage, mBGOffsetX, 0, null);
                    if(mBGFadeInStage!=-1 && mFadeInBackgroundImage !=null)
                    	c.drawBitmap(mFadeInBackgroundImage, mBGOffsetX, 0, mBGFadeInPaint);
                    

                    if(mResetting>0) {
                    	int middleX = mCanvasWidth / 2;
                    	
                    	for (int i=0; i<NUM_FLAKES;i++) {
        					
        					int curX = mFlakesPos[i][0];
        					
        					//do some random steps
        					int moveX;
        					if (mPreResetFlakes == null) {
        						// Fixed per-flake step: -50..49 pixels for a fresh scatter and
        						// -20..19 after a shake. Flakes whose step is 0 stay still.
        						moveX = (i % 100) - 50;
        					} else {
        						moveX = (i % 40) - 20;
        					}
        					
        					// Flakes leaving the right edge reappear at 0, and flakes passing -20
        					// reappear at the right edge.
        					if(moveX>0 && curX < mCanvasWidth) { //move right
        						mFlakesPos[i][0] = curX + moveX;	
        					} else if (moveX<0 && curX > -20) {  //move left
        						mFlakesPos[i][0] = curX + moveX;
        					} else if (moveX>0) {
        						mFlakesPos[i][0] = 0;
        						
        					} else if (moveX<0) {
        						mFlakesPos[i][0] = mCanvasWidth;
        						
        					}

        					int curY = mFlakesPos[i][1];
        					
        					if(mPreResetFlakes != null) {
        						// Only the drawn y changes here. The stored y is left alone, so
        						// once mResetting falls below it the flake shows at its real
        						// place.
        						if(mResetting > curY) {
        							if(mPreResetFlakes[i][1] < mCanvasHeight - 20) { //if it was onscreen, just move it back down to where it was
        								curY = mPreResetFlakes[i][1];
        							} else {		//if it was off screen
        								// Off-screen flakes rise in a V shape, lowest at the
        								// edges. With mResetting 600, curX 100 and middleX 240 the
        								// flake is drawn at 600 + 140 + (-40..39), so between 700
        								// and 779.
        								curY = mResetting + Math.abs(curX - middleX) + (mRandom.nextInt(80)-40);	//add some so they come from below
            					
        							}
        						}
        					} else {
        						if(mResetting > curY) {
        							curY = mResetting + Math.abs(curX - middleX) + (mRandom.nextInt(60)-30);
        						}
        						
        					}
        					
        					c.drawBitmap(flakes[i%7], mFlakesPos[i][0], curY, null);
        					
        				}
                    	mResetting-=40; //controls speed of rendering snow back in and bottom landing line of resting snow
                    } else {
                    
	        			int x = 0;
	        			int y = 0;
	        			
	        			boolean anyMoving = false;
	        			
	        			//do random settling - hopefully only a few on each round will settle
	        			/* effectively random 1/x on each cycle */
	        			if(mRandom.nextInt(50) < 2) {
	        				mFlakeStuck[mRandom.nextInt(NUM_FLAKES)] = true;
	        			}
	        			
	        			for (int i=0; i<NUM_FLAKES;i++) {
	        				if (mFlakeStuck[i]) {
	        					
	                			/* Draw stuck flake */
	                    		c.drawBitmap(mSnowFlakeStuck, mFlakesPos[i][0], mFlakesPos[i][1], null);
	                    		
	                    		/*if touch event within 50 pixels of stuck snow flake (or all are forced), unstick it and move it to the bottom of the screen*/
	                    		if(mForceUnstickAll || mUnstickingFlakes && (Math.abs(mTouchX-mFlakesPos[i][0])<50) && (Math.abs(mTouchY-mFlakesPos[i][1])<50)) {
	                    			//flush buffer of touch events into this single operation so we dont get a ton of flakes chipping away together
	                    			mFlakeStuck[i]=false;
	                    			//drop it back down to bottom
	                    			mFlakesPos[i][1]=mCanvasHeight;
	                    			mUnstickingFlakes = false;
	                    		}
	                    		
	        				} else {
	        					y = mFlakesPos[i][1];
	        					// Only flakes above this line set anyMoving. The snow counts as
	        					// settled once every loose flake is within 10 pixels of the
	        					// bottom; stuck flakes are ignored.
	        					if(y < mCanvasHeight-10) { //flakes near the bottom stop drifting sideways
	        					
		        					//move some random increments
		        					x = mFlakesPos[i][0];
		        					
		        					//most flakes should move left when we tilt right (more gravity on their gravitational force vector)
		        					int adj = (int)(mGravityXVec * 5.0f);
		        					
		        					//do some random steps (0 is a natural result)
		        					int moveX = (i%20)-10;
		        					moveX += adj;
		        					
		        					//wrapround edges of desk
		        					if(moveX>0 && x < mCanvasWidth) { //move right
		        						mFlakesPos[i][0] = x + moveX;	
		        					} else if (moveX<0 && x > -20) {  //move left
		        						mFlakesPos[i][0] = x + moveX;
		        					} else if (moveX>0) {
		        						mFlakesPos[i][0] = 0;
		        						
		        					} else if (moveX<0) {
		        						mFlakesPos[i][0] = mCanvasWidth;
		        						
		        					}
		        					
		        					anyMoving = true; //we moved this snowflake, so its not settled yet
	        					}
	        					if(y < mCanvasHeight-7) { //keep falling until 7 pixels above the bottom
	        						// Fall speed grows with the flake index. Upright, with a
	        						// reading of about 9.8, mGravityYVec is about 1.4, so the step
	        						// is 1.5 * 1.4 = 2 pixels for i%5 == 0 and 5.5 * 1.4 = 7
	        						// pixels for i%5 == 4. A negative y reading makes flakes rise.
	        						mFlakesPos[i][1] = (int) ((i%5+1.5) * mGravityYVec) + y;
	        					}
	        					
	        					c.drawBitmap(flakes[i%7], mFlakesPos[i][0], mFlakesPos[i][1], null);
	        				}
	        			}
	        			mSnowSettled = !anyMoving;
	        			mForceUnstickAll=false;
                    }
                    c.drawBitmap(mBubble, mGravityRawXVec * -20.0f, 20.0f * mGravityYVec, null); 
                    c.drawBitmap(mOverlay, 0, 0, null);                   
	            }
	        } finally {
	            if (c != null) holder.unlockCanvasAndPost(c);
	        }

	        // Reschedule the next redraw
	        mHandler.removeCallbacks(mDrawLoop);
	        if (mVisible) {
	            // 20 ms between frames, about 50 frames per second at most. The drop-in and
	            // fade-in lengths are counted in these frames.
	            mHandler.postDelayed(mDrawLoop, 20);
	        }
	    }
	    
	    private boolean lastShakeLeft = false;
	    private int mShakeCount = 0;
	 
	    private final static float SHAKE_X_MAX = 3.0f;
	    private final static float SHAKE_X_MIN = -3.0f;
	    
	    @Override
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	        // we don't care
	    }
	 
	    @Override
	    public void onSensorChanged(SensorEvent event) {
	        float[] values = event.values;
	        float x;
	 
	        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	            x=values[0];
	            
	            // Counts readings beyond ±3 only when their direction flips from the last counted
	            // one; the first one may go either way. Three such swings force a reset. Shakes
	            // are ignored during a drop-in.
	            if(mResetting<=0  && ((x > SHAKE_X_MAX && (lastShakeLeft || mShakeCount==0)) || (x < SHAKE_X_MIN && (!lastShakeLeft || mShakeCount==0)))) {
	                    //left to right, or right left movements. We'll count those
	            	mShakeCount++;
	            	lastShakeLeft = (x<0);
	            	Log.d("sg", "Detected shake left: "+ lastShakeLeft + " shake count: " + mShakeCount);
	            	if(mShakeCount >= 3) {
	            		//count is 3 so we should respond
	            		mShakeCount = 0;
	            		resetFlakes(true);
	            	}
	            	
	            }
	            	
	                // Dividing by 7 scales the tilt readings to pixel steps. Bubble movement uses
	                // the raw value instead.
	                mGravityXVec = (-1 * values[0] / 7);  //these are only part of the speeds (snow randomly settles on each xfall so its a very vertical slope
	                mGravityYVec = (values[1] / 7);
	                mGravityRawXVec = (-1 * values[0]);
	        }
	    }
	}

}
