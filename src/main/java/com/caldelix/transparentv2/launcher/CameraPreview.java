/*
 * Shows a live camera preview behind the launcher and can switch the flash to torch mode. The
 * surface holder callbacks drive the camera: it is opened when the surface is created, restarted
 * with the display orientation on each surface change, and released when the surface is destroyed.
 * setFlash and releaseAndHide act on the same camera field, so they depend on where that lifecycle
 * currently stands.
 */
package com.caldelix.transparentv2.launcher;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.caldelix.transparentv2.system.CrashReporter;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera camera;
	private SurfaceHolder holder;
	public boolean flashOn;
	private int orientation;
	
	/**
	 * flash is only stored here; it is applied later, once surfaceCreated has opened the camera.
	 */
	public CameraPreview(Context context, boolean flash) 
	{
		super(context);
		flashOn=flash;
		holder=getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.setZOrderOnTop(false);
		// The display orientation is 90 degrees in portrait and 0 otherwise, and surfaceChanged
		// applies it before each preview start.
		if(MainActivity.portrait)
			{orientation=90;} else {orientation=0;}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// Releases any camera left from an earlier surface before opening a new one.
		if(camera != null) {
			camera.release();
		}
		camera = LauncherHelper.openCamera(); 
		if(camera != null) {
			if(flashOn) {
				setFlash(true);
			}
			try
				{
					camera.setPreviewDisplay(holder);  
				} 
			catch (Exception e) 
				{
					e.printStackTrace();
				}
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		if(this.holder.getSurface() == null){
			return;}
		try 
			{
				// The preview is stopped before the display and orientation are reset; an
				// exception here (for example if no preview is running) is logged and the restart
				// still goes ahead.
				camera.stopPreview();
			} 
		catch (Exception e) 
			{
				e.printStackTrace();
			}
		try 
			{
				camera.setPreviewDisplay(this.holder);
				camera.setDisplayOrientation(orientation);
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if(camera != null){
			camera.release();
		}
	}
	
	public void releaseAndHide(boolean hide)
	{
		try {
			if(hide && camera != null)
			{
				camera.release();
				this.setVisibility(View.GONE);
			}
		} 	catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Stores the requested state first, so the finally block reads it after a possible reopen.
	 */
	public void setFlash(boolean flashOn)
	{
		this.flashOn=flashOn;
		Camera.Parameters parameters = null;
		try 
		{
			parameters = camera.getParameters();
			if(parameters == null)
			{
				return;
			}
		}
		catch(RuntimeException e) {
			// the camera may have been released; reopen it and retry
			if (camera != null) {
				camera.release();
			}
			camera = LauncherHelper.openCamera();
			if (camera != null) {
				parameters = camera.getParameters();
			}
			if(parameters == null)
				{
					return;
				}
		}
		finally {
			if (parameters != null) {
				if(this.flashOn){
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				}
				else{
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				try {
					camera.setParameters(parameters);
				}
				catch(RuntimeException e){
					CrashReporter.logException(e);
				}
			}
		}
	}
}
