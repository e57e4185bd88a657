/*
 * Hosts video output for one media id. When the surface is created, the view attaches itself to
 * the matching MediaPlayer in PresentationMediaBridge, and on destruction it detaches that player.
 * The state field records whether the surface exists. awaitSurface lets another thread block until
 * the create or destroy callback wakes it with notifyAll. mediaId has to be set before the surface
 * is created, or the lookup finds no player.
 */
package garlera.applications.presentations;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import presentation.media.PresentationMediaBridge;

import garlera.applications.allmakers.AndroidVersionClass;
import garlera.applications.allmakers.MainGarleRaClass;

public class PresentationsVideoSurfaceClass extends SurfaceView implements SurfaceHolder.Callback {

	public SurfaceHolder holder=null;
	// 1 while the surface exists, 0 otherwise
	public int state=0;
    /**
     * Key passed to PresentationMediaBridge.indexOfMediaId to find this view's player.
     */
    public int mediaId=0;
	
	public PresentationsVideoSurfaceClass(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		setupHolder();
	}
	public PresentationsVideoSurfaceClass(Context context,AttributeSet attrs) {
		super(context, attrs);
		setupHolder();
	}
	public PresentationsVideoSurfaceClass(Context context) {
		super(context);
		setupHolder();
	}
	/**
	 * Called from every constructor, so the lifecycle callbacks below are always registered.
	 */
	public void setupHolder () {
		holder=getHolder();
		if (holder!=null) {
			holder.setFormat(PixelFormat.OPAQUE);
			holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			holder.addCallback(this);
		}
	}
	synchronized public void notifyAllWaiters () {
		notifyAll();
	}

	// Blocks until the surface has been created.
	synchronized public void awaitSurface () {
		AndroidVersionClass.writeDebugLog(null,false,MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,"videoSurfaceWaitIn ["+mediaId+"]  ; ("+state+")");
		try {
			// The check runs once, not in a loop, so the method returns after any wakeup,
			// including one from surfaceDestroyed, with state possibly still 0. An interrupt also
			// returns silently.
			if (state!=1) {
				AndroidVersionClass.writeDebugLog(null,false,MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,"videoSurfaceWaitMid ["+mediaId+"]");
				wait();
				AndroidVersionClass.writeDebugLog(null,false,MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,"videoSurfaceWaitOut ["+mediaId+"]  ; ("+state+")");
			}
		} catch (InterruptedException e) {return;}
	}
	
	@Override
	public boolean hasOverlappingRendering() {return false;}	
	@Override
	synchronized public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) {
		AndroidVersionClass.writeDebugLog(null,false,MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,"videoSurfaceChanged [MediaID: "+mediaId+"]");
	}
	@Override
	public void surfaceCreated (SurfaceHolder holder) {
		AndroidVersionClass.writeDebugLog(null,false,MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,"videoSurfaceCreated [MediaID: "+mediaId+"]");
		
		final int playerIndex=PresentationMediaBridge.indexOfMediaId(mediaId);
		// -1 means no player is registered for this id; state is still updated and waiters are
		// woken.
		if(playerIndex!=-1){
			final MediaPlayer aMediaPlayer=PresentationMediaBridge.mediaPlayers[playerIndex];
			if(aMediaPlayer!=null){
				PresentationMediaBridge.setPlayerSurface(aMediaPlayer,this);
			}
		}
		
		state=1;
		notifyAllWaiters();
	}
	@Override
	synchronized public void surfaceDestroyed (SurfaceHolder holder) {
		AndroidVersionClass.writeDebugLog(null,false,MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,"videoSurfaceDestroyed [MediaID: "+mediaId+"]");
		
		final int playerIndex=PresentationMediaBridge.indexOfMediaId(mediaId);
		if(playerIndex!=-1){
			final MediaPlayer aMediaPlayer=PresentationMediaBridge.mediaPlayers[playerIndex];
			if(aMediaPlayer!=null){
				// A null surface detaches the player before the surface goes away.
				PresentationMediaBridge.setPlayerSurface(aMediaPlayer,null);
			}
		}
		
		state=0;
		notifyAllWaiters();
	}
	
}
