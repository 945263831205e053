package com.zaldefen.gostreaming.uilib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Pipe;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.fensavia.streaminglib.Decoder;
import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.PlaybackDecoder;
import tw.com.fensavia.streaminglib.Size;

/**
 * Wraps one video channel: owns its decoder, draws decoded frames into an attached ImageView, and
 * keeps frame and byte counters that a once-per-second timer turns into rate labels.
 */
public class Camera {
	private Activity _myActivity;
	private Decoder decoder;
	private TextView textViewCh;
	private TextView textViewFps;
	private TextView textViewKBps;
	private TextView textViewRes;
	private TextView textViewQuality;
	private ImageView imageView;
	private Bitmap noSignalImage; // Draw a no connection message on the image
	private int channel;
	private Size size;
	private Timer timerFps;
	private Bitmap takePhotoImage=null;
	private Canvas takePhotoCanvas=null;
    private int frameCount;
    private int previousFrameCount;
    private int byteCount;
    private int previousByteCount;
    private boolean isPlayback=false;
    private boolean drawRecordIcon=false;
    private boolean isRecording=false;
    private int showCameras=4;
    private Bitmap recordBitmap;
    private Bitmap bmOverlay;
	private Canvas overlayCanvas; 
	private int recordIconHeight;
	private int recordIconWidth;
	/**
	 * Position of the record icon's top-left corner on the overlay, in video pixels.
	 */
	private final int recordIconOffsetX=20;
    private final int recordIconOffsetY=20;
    private String savePicturePath="";
    
    /**
     * Construct a Camera
     *
     * @param activity     The activity including this Camera
     * @param channel      The channel number;
     * @param packetSource The pipe's source channel
     */
    public Camera(Activity activity, int channel, int videoWidth, int videoHeight, Pipe.SourceChannel packetSource) {
    	this.channel = channel;        
        this.size = new Size(videoWidth, videoHeight);
        // The live constructor always builds a decoder, so setDecoder has no effect on these
        // instances.
        decoder = new Decoder("D"+channel, MainActivity.handler, channel, videoWidth, videoHeight, packetSource);
        _myActivity = activity;
        
        //setup the record_icon, default show 4 cameras
        recordBitmap=BitmapFactory.decodeResource(_myActivity.getResources(), R.drawable.record);
      
        Bitmap tempBitmap=recordBitmap;
        
        // Icons under 25 pixels get a 1.8 factor before the quarter split, e.g. a 20x20 icon gives
        // (int)36.0/4 = 9, drawn at 9*4 = 36 pixels with four cameras; a 100x100 icon gives 25,
        // drawn at 100.
        if(recordBitmap.getHeight()<25 || recordBitmap.getWidth()<25){
        	recordIconHeight=(int)(tempBitmap.getHeight()*1.8)/4;
        	recordIconWidth=(int)(tempBitmap.getWidth()*1.8)/4;
	    }else{
	    	recordIconHeight=tempBitmap.getHeight()/4;
	    	recordIconWidth=tempBitmap.getWidth()/4;
	    }
        
        recordBitmap=Bitmap.createScaledBitmap(tempBitmap, recordIconWidth*showCameras, recordIconHeight*showCameras, true);
        
        // createScaledBitmap can hand back its source when the size is unchanged, so recycling
        // without this check would destroy the icon just stored.
        if(tempBitmap!=recordBitmap){
        	tempBitmap.recycle();
        }
        
        // The overlay and snapshot buffers match the video size; changeResolution replaces them
        // whenever the size changes.
        bmOverlay = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
		overlayCanvas = new Canvas(bmOverlay);
        
		takePhotoImage = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
		takePhotoCanvas= new Canvas(takePhotoImage);
		
		Resources res=_myActivity.getResources();
		drawRecordIcon=res.getBoolean(R.bool.DrawRecordIconOnFrame);
		
    }
	/**
     * Construct a Camera
     *
     * @param activity     The activity including this Camera
     * @param channel      The channel number;
     * @param packetSource The pipe's source channel
     */
    public Camera(Activity activity, int channel, Pipe.SourceChannel packetSource) {
    	this(activity, channel, 640, 480, packetSource);
    }

    /**
     * This constructor is used for playback; the playback decoder is set later with setDecoder
     * @param isPlayback add for the playback decoder
     */
    public Camera(Activity activity, int channel, int videoWidth, int videoHeight, Pipe.SourceChannel packetSource, boolean isPlayback) {
    	// The playback constructor creates no record icon, overlay or snapshot buffer, so
    	// updateImage skips the snapshot copy and changeResolution skips those rebuilds for
    	// playback cameras.
    	this.channel = channel;        
        this.size = new Size(videoWidth, videoHeight);
        this.isPlayback=isPlayback;
        
        if(!isPlayback){
        	decoder = new Decoder("D"+channel, MainActivity.handler, channel, videoWidth, videoHeight, packetSource);
        }
        _myActivity = activity;
        
    }
    
    /**
     * This constructor is used for playback; the playback decoder is set later with setDecoder
     */
    public Camera(Activity activity, int channel, Pipe.SourceChannel packetSource, boolean isPlayback) {
    	this(activity, channel, 640, 480, packetSource, isPlayback);
    }

    /**
     * Set the path to save the snapshot
     */
    public void setSavePath(String prePath){
    	// Channels are zero-based but folders are one-based, e.g. channel 0 under prePath gives
    	// prePath/CH1; mkdir creates only this last level, so prePath must already exist.
    	savePicturePath=prePath+"/CH"+(channel+1);
    	File path=new File(savePicturePath);
        if(!path.exists()){
           path.mkdir();                 	
        }      
	}
    
    /**
     * Associate the given view with this camera
     *
     * @param view The view
     */
    public void setView(RelativeLayout view) {
    	imageView = (ImageView) view.findViewById(R.id.imageView);
        textViewCh = (TextView) view.findViewById(R.id.textViewCh);
        textViewFps = (TextView) view.findViewById(R.id.textViewFps);
        textViewKBps = (TextView) view.findViewById(R.id.textViewKBps);
        textViewRes = (TextView) view.findViewById(R.id.textViewRes);
        textViewQuality = (TextView) view.findViewById(R.id.textViewQuality);
        noSignalImage = generateNoSignalImage();
        // Playback fills the labels at once instead of waiting for the first timer tick.
        if(isPlayback){
        	updateInfo();
        }
    }
    
    /**
     * Remove this camera's attached view by assigning it the null value
     */
    public void removeView() {
        // updateImage and showNoSignal check imageView for null, but updateInfo does not, so it
        // must only run while a view is attached.
        noSignalImage = null;
    	textViewQuality = null;
        textViewRes = null;
        textViewKBps = null;
        textViewFps = null;
        textViewCh = null;
        imageView = null;
    }

    public int getFrameCount() {
    	return frameCount;
    }

    /**
     * Get this camera's ImageView
     *
     * @return ImageView used to present the image of this camera
     */
    public ImageView getImageView() {
    	return imageView;
    }

    /**
     * Get this camera's image size
     *
     * @return Size of the image
     */
    public Size getSize() {
    	return size;
    }

    /**
     * Set the Decoder of this Camera
     *
     * @param decoder Decoder of this Camera
     */
    public void setDecoder(Decoder decoder) {
    	if(isPlayback)
    		this.decoder = decoder;
    }

    /**
     * Get this Camera's Decoder
     *
     * @return This Decoder
     */
    public Decoder getDecoder() {
    	return decoder;
    }
    
    /**
     * Get the TextView that will present this camera's fps info.
     * To set the information, use the method updateFps.
     *
     * @return TextView
     */
    public TextView getFpsText() {
    	return textViewFps;
    }
    
    /**
     * Start the Decoder
     */
    public void start() {
    	try
        {
            decoder.start();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Start this camera's info update Timer
     */
    public void resume() {
    	// Update the fps value every 1000 ms
        timerFps = new Timer();
        // The TimerTask runs on the timer's own thread, so it posts a message to the handler
        // rather than touching views; the first tick comes after 1000 ms.
        timerFps.schedule(new TimerTask() {
            @Override
            public void run() {
            	if(isPlayback){
            		// Inform the handler to update the info of this channel
            		MainActivity.handler.obtainMessage(MessageType.PlaybackUpdateInfo.ordinal(), channel, 0).sendToTarget();
            	}else{
                	MainActivity.handler.obtainMessage(MessageType.UpdateInfo.ordinal(), channel, 0).sendToTarget();
            	}
            }
        }, 1000, 1000);        
    }

    public void pause() {
        // Assumes resume ran first, since timerFps is null otherwise.
        timerFps.cancel();
        timerFps.purge();
        timerFps = null;
    }

    public void stop() {
    	try
		{
			decoder.quit();
			// After this, any call that goes through the decoder throws until a new one is set.
			decoder = null;		
			if(imageView != null){
			 imageView.setImageBitmap(null);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    }

    public void changeResolution(int width, int height) {
    	if(width <= 0 || height <= 0)
    		return;
    	// The view is cleared before the old buffers are recycled so it never draws a recycled
    	// bitmap.
    	if(imageView!=null)
    		imageView.setImageBitmap(null);

    	// The old decoder stops before the overlay, snapshot and icon bitmaps it fed are replaced.
    	decoder.quit();  
    	   	
    	if (bmOverlay!=null){
    		Bitmap tempBitmap=bmOverlay;
    		// Each replacement is created before the old bitmap is recycled, so the field never
    		// points at a recycled one.
    		bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    		overlayCanvas = new Canvas(bmOverlay);
            tempBitmap.recycle();
    	}
    	
    	if(takePhotoImage!=null){
    		Bitmap tempBitmap=takePhotoImage;
    		takePhotoImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    		takePhotoCanvas= new Canvas(takePhotoImage);
            tempBitmap.recycle();
    	}
    	
    	if(recordBitmap!=null){
    		Bitmap prevBitmap=recordBitmap;
	    	recordBitmap=BitmapFactory.decodeResource(_myActivity.getResources(), R.drawable.record);
	    	
	    	Bitmap tempBitmap=recordBitmap;
	    	
	    	// Unlike the constructor, the 1.8 enlargement of a small icon applies only when the
	    	// new width exceeds 400.
	    	if((recordBitmap.getHeight()<25 || recordBitmap.getWidth()<25)&&  width>400){
	        	recordIconHeight=(int)(tempBitmap.getHeight()*1.8)/4;
	        	recordIconWidth=(int)(tempBitmap.getWidth()*1.8)/4;
	        }else{
	        	recordIconHeight=tempBitmap.getHeight()/4;
	        	recordIconWidth=tempBitmap.getWidth()/4;
	        }
	        
	        recordBitmap=Bitmap.createScaledBitmap(tempBitmap, recordIconWidth*showCameras, recordIconHeight*showCameras, true);
	        
	        if(tempBitmap!=recordBitmap){
	        	tempBitmap.recycle();
	        }
	        // The freshly decoded icon can equal the scaled one, so the previous icon is recycled
	        // only if it is a different object.
	        if(prevBitmap!=recordBitmap){
	        	prevBitmap.recycle();
	        }
    	}
    	Decoder tempDecoder;
    	if(isPlayback)
    		tempDecoder = new PlaybackDecoder(decoder.getName(), MainActivity.handler, channel, width, height, decoder.getSourceChannel());
    	else
    		tempDecoder = new Decoder(decoder.getName(), MainActivity.handler, channel, width, height, decoder.getSourceChannel());
    	
    	decoder = tempDecoder;
    	decoder.start();
        // size changes last so getSize reports the old size until the new decoder is running.
        size = new Size(width, height);
    }

    
    
    public void addByteCount(int addnum) {
    	byteCount += addnum;
    }

    /**
     * Update the channel, fps, byte rate, resolution and quality info
     */
    public void updateInfo() {
    	textViewCh.setText("CH "+(channel+1));
        updateFps();
        updateKBps();
        textViewRes.setText(size.toString());
        textViewQuality.setText("");
    }
    
    public void updateKBps(){
    	// Counters are cumulative, so the rate is the difference since the previous call; int
    	// subtraction stays correct across overflow while one interval moves fewer than 2^31
    	// bytes.
    	int bytePerSecond =byteCount - previousByteCount;
        if (textViewKBps != null) {
        	if(bytePerSecond<1024)
        		textViewKBps.setText(bytePerSecond+"B/s");
        	else{
        		// Integer division truncates, e.g. 2560 bytes shows "2KB/s".
        		textViewKBps.setText(bytePerSecond/1024+"KB/s");
        	}
        }
        previousByteCount=byteCount;
    }
    /**
     * Update the fps info to textViewFps
     */
    public void updateFps() {
        int framesPerSecond = frameCount - previousFrameCount;
        if (textViewFps != null) {
        	textViewFps.setText(framesPerSecond+"/s");
        }
        previousFrameCount = frameCount;
    }

    public void clearFps() {
        if (textViewFps != null) {
        	textViewFps.setText("0/s");
        }
        // Moving the baseline keeps frames shown before the reset out of the next fps value.
        previousFrameCount = frameCount;
    }
    
    /**
     * Return the image to the decoder for reuse
     *
     * @param image The Bitmap to recycle
     */
    public void recycleImage(Bitmap image){
    	decoder.presentation().recycledBitmap(image);
    }
    /**
     * Update the imageView with image
     *
     * @param image The new Bitmap for the imageView
     */
    public void updateImage(Bitmap image) {
    	try{
    		if(imageView != null) {
    			if(!image.isRecycled()){
    				
    				if(takePhotoCanvas!=null){
    					// Every shown frame is copied into the snapshot buffer, so takePhoto saves
    					// the most recent frame.
    					takePhotoCanvas.drawBitmap(image, new Matrix(), null);
    				}
    				
    				//If is in record, add the record icon on image to display
    				Bitmap bitmapImage;
    				if(isRecording && drawRecordIcon){
    					// overlay returns the same shared bitmap every time, redrawn for each
    					// frame.
    					bitmapImage=overlay(image, recordBitmap);
    				}else{
    					bitmapImage=image;
    				}
    				
    				imageView.setImageBitmap(bitmapImage);
    				imageView.invalidate();
    				
    				// The frame goes back to the decoder's pool once it has been handed to the
    				// view.
    				decoder.presentation().recycledBitmap(image);
    			}
    		}
    		// Counts every frame that arrives, even with no view attached or an already recycled
    		// bitmap.
    		frameCount++;
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    @SuppressLint("SimpleDateFormat") 
    public  String takePhoto(){
	    // Only snapshots after a frame has arrived; showNoSignal resets frameCount to 0. Returns
	    // null on success or when skipped, otherwise the exception message.
	    if(frameCount>0){
	    	final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");  
	        final Date curDate = new Date(System.currentTimeMillis());  
	        final String DateStr=formatter.format(curDate); 
	        // Names have one-second resolution, so two snapshots within the same second write to
	        // the same file.
	        final File pictureFile = new File(savePicturePath + File.separator +DateStr+".jpg");
	        
	        try (BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(pictureFile))) {  
	            takePhotoImage.compress(Bitmap.CompressFormat.JPEG, 80, outStream); //Save the bitmap image to file       
	            outStream.flush();       
	            // Broadcasting the scan lets gallery apps list the new file.
	            scanMedia(pictureFile.getPath());
	           } catch (FileNotFoundException e) {  
	               e.printStackTrace();  
	               return e.getMessage();
	           } catch (IOException e) {  
	               e.printStackTrace();   
	               return e.getMessage();
	           }
	    }
        return null;	    
    }

    /**
     * Generate a no connection bitmap
     *
     * @return A no connection Bitmap
     */
    private Bitmap generateNoSignalImage() {
        // Fixed size, independent of the video resolution.
        int width = 352;
        int height = 288;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmap);
        Paint p = new Paint();
        p.setTextSize(30);
        p.setTextAlign(Paint.Align.CENTER);
        // Needs a textViewMsg view in the activity; its text colour keeps the message consistent
        // with the rest of the screen.
        p.setColor(((TextView)_myActivity.findViewById(R.id.textViewMsg)).getPaint().getColor());
        // The y position is the text baseline, so the text sits slightly above the vertical
        // centre.
        canvasTemp.drawText(_myActivity.getBaseContext().getString(R.string.no_signal), width/2, height/2, p);
        return bitmap;
    }

    

    /**
     * Display a "No Signal" image on imageView
     */
    public void showNoSignal() {
        // Zeroing both counters makes the next fps show 0 and blocks takePhoto until a new frame
        // arrives.
        frameCount = 0;
        previousFrameCount = 0;
        if(imageView != null)
        {
            imageView.setImageBitmap(noSignalImage);
            imageView.invalidate();
        }
    }
    
    private void scanMedia(final String path) {
        File file = new File(path);  
        Uri uri = Uri.fromFile(file);  
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);  
        _myActivity.sendBroadcast(scanFileIntent);  
    }
    
    public int getResolutionHeight(){
      return decoder.getHeight();
    }
    
    public int getResolutionWidth(){
        return decoder.getWidth();
    }
    /**
     * Draw a record icon while recording
     */
    public void setRecord(boolean isRecording){
    	this.isRecording=isRecording;
    }
    
    /**
     * Scale the record icon to the number of cameras shown on the screen
     */
    public void setShowCameras(int showCameras){
    	// 1 or 2 cameras use factor 2, 3 or 4 use factor 4; any other count keeps the previous
    	// factor but still rescales the icon.
    	switch (showCameras)
        {
            case 1:
            case 2:
            	this.showCameras=2;
            	break;
        case 3:
        case 4:
        	  this.showCameras=4;
        	  break;
        default:
          break;
        }
        
        Bitmap tempBitmap=recordBitmap;
        // Rescales the current icon rather than the resource, e.g. a 25-pixel unit becomes 50x50
        // with factor 2.
        recordBitmap=Bitmap.createScaledBitmap(tempBitmap, recordIconWidth*this.showCameras, recordIconHeight*this.showCameras, true);
        
        if(tempBitmap!=recordBitmap){
        	tempBitmap.recycle();
        }
    }
    
    /**
     * Overlay record icon to camera image
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
           // The frame is drawn first so the icon lands on top at the fixed offset; the frame must
           // fit bmOverlay, which tracks the current resolution.
           overlayCanvas.drawBitmap(bmp1, new Matrix(), null);
           overlayCanvas.drawBitmap(bmp2, recordIconOffsetX, recordIconOffsetY, null);
           return bmOverlay;
    }
}
