/*
 * Plays an engine-rev animation with matching sounds for one car. setCar decodes 20 frame images,
 * prepares five MediaPlayers and schedules a one-shot task that swaps the start sound for the idle
 * sound. A background AnimatorThread ticks every STEP_MILI milliseconds, moves _cyclePNGIndex
 * through a small state machine kept in _increasing and _delayCount, and requests a redraw. Touch
 * events set that state from the UI thread while the animator thread reads and changes the same
 * fields. stopAnimator ends the thread and frees the bitmaps and players through clean_up.
 */
package com.zenleno.supercarsounds;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CarDisplayView extends View {
    private final String TAG = "CarDisplayView";
    /**
     * Static, so one scheduler thread is shared by all instances; here it only runs timerFinish.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    
    Bitmap carBmp[];

    int STEP_MILI = 50; //get a step every 50ms
    int timePlay;  // start sound length in seconds
    /**
     * Frame shown by onDraw, kept within 0..endFrame-1 by the animator.
     */
    int _cyclePNGIndex;
    /**
     * Ticks since the frame last moved; a step happens once it exceeds the delay, so one step
     * takes delay+1 ticks.
     */
    int _delayCount;
    int _increasing; // 1:going up, 2:going down, 3:going up again, 0:finisher
    int updelay, downdelay;
    
    MediaPlayer audioDown, audioIDLE, audioLoop, audioStart, audioUp;    
    ScheduledFuture<?> finishTask;
    
    /**
     * Runs once, timePlay seconds after setCar, so the idle sound follows the start sound;
     * clean_up cancels it if the car is unloaded first.
     */
    Runnable timerFinish=new Runnable() {
    	@Override
    	public void run() {
    		   playAudio(audioIDLE);
    		   pauseAudio(audioStart);
    	   }
    	};
    
    
    public CarDisplayView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public CarDisplayView(Context context) {
        super(context);
    }

    public CarDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any exception is swallowed, including a null player before setCar has run.
     */
    void pauseAudio(MediaPlayer mp)
    {
        try {
            if (mp.isPlaying())
                mp.pause();
        }catch (Exception e) {}

    }
    
    /**
     * Non-looping players restart from the beginning on each call, while the looping audioLoop
     * resumes where it was paused.
     */
    void playAudio(MediaPlayer mp)
    {
        try {
            if (!mp.isLooping()) {
                if (mp.isPlaying())
                    mp.pause();
                mp.seekTo(0);
            }
            mp.start();
        }catch (Exception e) {}
    }

    /**
     * Prepares synchronously, so setCar blocks until all five sounds are ready; a missing asset
     * only prints the stack trace and leaves that player unprepared.
     */
    void setAudio(MediaPlayer mp, String fileName)
    {
        try {
            AssetFileDescriptor afd = getContext().getAssets().openFd(fileName);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    int endFrame = 20;

    /**
     * Must run before startAnimator. The " (LOCKED)" suffix is stripped only for sound paths, so
     * "Lexus LFA (LOCKED)" with car 4 reads "Lexus LFA (LOCKED)/images/4_frames (1).jpg" but
     * "Lexus LFA/4_UP.mp3".
     */
    public void setCar(String carName, int car_no)
    {
        // Frees any previously loaded car so old bitmaps, players and a pending finish task are
        // not kept.
        clean_up();

        carBmp = new Bitmap[endFrame];

        for(int i = 0; i < endFrame; ++i)
        {
             carBmp[i] = getBitmap(String.format("Resource/640_1136_Screen/%s/images/%d_frames (%d).jpg", carName, car_no, i+1 ));
        }

        audioDown = new MediaPlayer();
        audioIDLE = new MediaPlayer();
        audioLoop = new MediaPlayer();
        audioStart = new MediaPlayer();
        audioUp = new MediaPlayer();
        
        if (carName.endsWith(" (LOCKED)")) {
        	carName = carName.substring(0, carName.length() - " (LOCKED)".length());
        }

        setAudio(audioDown, String.format("Resource/Sounds/%s/%d_DOWN.mp3", carName, car_no ));
        setAudio(audioIDLE, String.format("Resource/Sounds/%s/%d_IDLE.mp3", carName, car_no ));
        setAudio(audioLoop, String.format("Resource/Sounds/%s/%d_LOOP.mp3", carName, car_no ));
        setAudio(audioStart, String.format("Resource/Sounds/%s/%d_START.mp3", carName, car_no ));
        setAudio(audioUp, String.format("Resource/Sounds/%s/%d_UP.mp3", carName, car_no ));
        audioLoop.setLooping(true);
        
        _cyclePNGIndex = 0;
        _delayCount = 0;
        _increasing = 0;
        downdelay = 6;
        double factor = 1.0;
        if (car_no == 1) {
        	timePlay = 5;
        	updelay = 2;
        	factor = 1.4055555555555554;
        } else if (car_no == 2) {
        	timePlay = 11;
        	updelay = 2;
        } else if (car_no == 3) {
        	timePlay = 4;
        	updelay = 3;
        	factor = 5.714285714285714;
        } else if (car_no == 4) {
        	timePlay = 4;
        	updelay = 3;
        	factor = 3.125;
        }
        playAudio(audioStart);
        // Integer division runs before the factor: for car 2, 11*100/40 = 27, 27/2 = 13, times 1.0
        // gives a 13 ms tick.
        STEP_MILI = (int)(timePlay * 100 / 40 / updelay * factor);
        finishTask = worker.schedule(timerFinish, timePlay, TimeUnit.SECONDS);
    }

    /**
     * Tries target pixel counts of 400000, 300000, 225000 and so on, each three quarters of the
     * last in integer arithmetic, until a decode succeeds; it returns null once the size reaches
     * 0.
     */
    private Bitmap getBitmap(String path) {
        Bitmap bmp = null;
        final int IMAGE_MAX_SIZE = 400000;
        // retry with a smaller target size until decoding succeeds
        for (int size = IMAGE_MAX_SIZE; size > 0; size = size * 3 / 4)
        {
            bmp = getBitmap(path, size);
            if (bmp != null)
                break;
        }
        return bmp;
    }
        
    /**
     * Reads the asset twice, first only its bounds and then its pixels. The smallest sample factor
     * whose area fits the target is found and lowered by one, so the decoded image is at least the
     * target size; it is then scaled to about IMAGE_MAX_SIZE pixels with the same aspect ratio. A
     * read error or any Throwable during the sampled decode returns null, letting the caller retry
     * smaller.
     */
    private Bitmap getBitmap(String path, int IMAGE_MAX_SIZE) {
        Bitmap b = null;
    	try {

        InputStream in = getContext().getAssets().open(path);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, o);
        in.close();

        int scale = 1;
        // For a 640x1136 image and a 400000 target, scale 1 gives 727040, which is too big, and
        // scale 2 gives 181760, so the loop stops at 2.
        while(o.outWidth * o.outHeight * (1 / Math.pow(scale, 2)) > IMAGE_MAX_SIZE) {
           scale++;
        }

        in = getContext().getAssets().open(path);
        // When no reduction is needed the image is decoded at full size and not resized.
        if (scale > 1) {
           scale--;
           // scale to max possible inSampleSize that still yields an image
           // larger than target
           o = new BitmapFactory.Options();
           o.inSampleSize = scale;
           try
           {
        	   b = BitmapFactory.decodeStream(in, null, o);
           }
           catch(Throwable e)
           {
        	   in.close();
        	   return b;
           }

           // resize to desired dimensions
           int height = b.getHeight();
           int width = b.getWidth();

           // Solves width*height = IMAGE_MAX_SIZE at the same aspect ratio: 640x1136 with 400000
           // gives y ≈ 842.6 and x ≈ 474.7, a 474x842 bitmap.
           double y = Math.sqrt(IMAGE_MAX_SIZE
                 / (((double) width) / height));
           double x = (y / height) * width;

           Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) x, (int) y, true);
           b.recycle();
           b = scaledBitmap;

           System.gc();
        } else {
           b = BitmapFactory.decodeStream(in);
        }
        in.close();
        
    	}catch (IOException e){
          Log.e(TAG, e.getMessage(), e);
    	  b = null;
    	}
        return b;
      }

    
    void clean_up() {
    	if (carBmp != null) {
    		for (Bitmap bmp: carBmp)
    			if (bmp != null)
    				bmp.recycle();
    	}
    	carBmp = null;
    	// cancel(false) lets a timerFinish that is already running complete rather than
    	// interrupting it.
    	if (finishTask != null)
    		finishTask.cancel(false);
    	
        if (audioDown != null) {
            audioDown.release();
            audioIDLE.release();
            audioLoop.release();
            audioStart.release();
            audioUp.release();
        }
        System.gc();
    }


    /**
     * Each frame is stretched over the whole view regardless of aspect ratio.
     */
    protected void onDraw(Canvas canvas) {
    	if (carBmp == null)
    		return;
    	
    	Bitmap bmp = carBmp[_cyclePNGIndex];
    	if (bmp == null)
    		return;
        Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        Rect dest = new Rect(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(bmp, src, dest, null);
    }

    /**
     * A press sets state 1 and _delayCount 3, which after the animator's next increment exceeds
     * updelay (2 or 3), so the first frame step comes on the next tick. A release sets state 0 and
     * swaps the rev and loop sounds for the down sound. Returning true keeps the gesture coming to
     * this view.
     */
    public synchronized boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // start audio
                Log.d(TAG, "Touch DOWN");

                _delayCount = 3; 
				_increasing = 1; 				
				pauseAudio(audioDown);				
				playAudio(audioUp);
                
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                Log.d(TAG, "Touch UP");

                _delayCount = 0;
                _increasing = 0;
                pauseAudio(audioLoop);
                pauseAudio(audioUp);
                playAudio(audioDown);
                break;
           default:
        	   break;
        }
        
        return true;
    }
    
    /**
     * Starts at most one animator; a call while one runs does nothing.
     */
    public void startAnimator()
    {
    	if (animatorThread == null)
    	{
    		animatorThread = new AnimatorThread();
    		_delayCount = 0;
    		animatorThread.start();
    	}
    }
    
    /**
     * The loop ends at its interrupted() check or by breaking out of sleep; clean_up frees the
     * car, so setCar must run again before the next start.
     */
    public void stopAnimator()
    {
    	if (animatorThread != null)
    	{
    		animatorThread.interrupt();
    		animatorThread = null;
    		clean_up();
    	}
    }
    
    Thread animatorThread = null;
    class AnimatorThread extends Thread {

    	@Override
    	public void run()
    	{
    		 while (!interrupted()) {
                 long now = System.currentTimeMillis();
                 int completedDelay;
                 
                 _delayCount++;               
                 // State 1 climbs to the last frame, then hands the rev sound over to the looping
                 // sound and turns to state 2 at frame 18.
                 if (_increasing == 1)
                 {
                	 if (_delayCount > updelay)
                	 {
 		        		 if(_cyclePNGIndex >= endFrame - 1)
	                	 {
		        			_delayCount = 0;
		        			_increasing = 2;
		        			_cyclePNGIndex = endFrame - 2;
		        			pauseAudio(audioUp);
		        			playAudio(audioLoop);
	                	 }
 		        		 else
 		        			 _cyclePNGIndex++;
 		        		 _delayCount = 0;
                	 }                	 
                 }
                 else if (_increasing == 2)
                 {
	                 // State 2 falls one frame per downdelay+1 ticks; below frame 15 (endFrame-5)
	                 // it turns to state 3 at frame 15, so while held the animation swings between
	                 // frames 15 and 19.
	                 if(_delayCount > downdelay)
	                 {                	
	                	 _cyclePNGIndex--;
	                	 _delayCount = 0;
	                 }
                	 if (_cyclePNGIndex < endFrame - 5)
                	 {
                		 _increasing = 3;
                		 _cyclePNGIndex++; // back to 15
                	 }
                 }                 
                 else if (_increasing == 3)
                 {
                	 // State 3 climbs like state 1 but leaves the sounds alone, since the loop is
                	 // already playing.
                	 if(_delayCount > updelay)
	                 {
 		        		 if(_cyclePNGIndex >= endFrame - 1)
	                	 {
		        			_delayCount = 0;
		        			_increasing = 2;
		        			_cyclePNGIndex = endFrame - 2;
	                	 }
 		        		 else
 		        			 _cyclePNGIndex++;
 		        		 _delayCount = 0;
	                 }
                 }                 
                 else {
                	 // State 0 falls toward frame 0 at the downdelay pace and stops the down sound
                	 // once it gets there.
                	 if(_delayCount > downdelay)
	                 {
	                	 if(_cyclePNGIndex <= 0)
	                	 {
	                		 _cyclePNGIndex = 0;
	                		 pauseAudio(audioDown);
	                	 }
	                	 else
	                		 _cyclePNGIndex--;
	                	 _delayCount = 0;
	                 }
                 }
                 
                 // postInvalidate because this is not the UI thread.
                 CarDisplayView.this.postInvalidate();
         
                 // Sleeps only for what is left of the STEP_MILI budget; a tick that overran
                 // starts the next one at once.
                 now += STEP_MILI;
                 if ((completedDelay = (int) (now - System.currentTimeMillis())) <= 0)
					 continue;
                 
                 try {
					Thread.sleep(completedDelay);
				} catch (InterruptedException e) {
					 break;
				}
    		 }
    	}
    }

}
