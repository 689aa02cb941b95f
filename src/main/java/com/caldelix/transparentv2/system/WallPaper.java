/*
 * Sets a bundled drawable as the system wallpaper, scaled to the wallpaper manager's desired
 * minimum size, then closes with RESULT_OK.
 */
package com.caldelix.transparentv2.system;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.caldelix.transparentv2.R;

import java.io.IOException;

// lets the user set the bundled wallpaper
public class WallPaper extends Activity implements   View.OnClickListener{
	/**
	 * Set on the first apply so repeat clicks do nothing; only onResume clears it, so after an
	 * exception the button stays inert until the activity resumes.
	 */
	private boolean applying;
	Button wallPaperButton;
	ImageView bellImage;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    
		setContentView(R.layout.wallpaper);
		wallPaperButton = (Button) findViewById(R.id.set_wallPaper);
		bellImage = (ImageView)findViewById(R.id.bel_wallPaper);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		applying = false;
	}

	public void setBellWallPaper(View view) {

		if(!applying) {
			applying = true;
			WallpaperManager wpm = WallpaperManager.getInstance(this);
			try {
		        int height = wpm.getDesiredMinimumHeight();
		        int width = wpm.getDesiredMinimumWidth();
				BitmapDrawable wallpaper = (BitmapDrawable) getResources().getDrawable(R.drawable.wallpaper_bitmap);
				if (wallpaper != null) {
					// The bitmap is stretched to exactly width by height, so aspect ratio is not
					// kept; filtering smooths the result.
					Bitmap scaled = Bitmap.createScaledBitmap(wallpaper.getBitmap(), width, height,true);
					wpm.setBitmap(scaled);
				}
				// Reached also when the drawable is null, so the activity finishes with RESULT_OK
				// without changing the wallpaper.
				setResult(RESULT_OK);
				finish();
			} catch (IOException | RuntimeException e) {
				CrashReporter.logException(e);
			}
		}
	}

	// set a bell wallpaper
	@Override
	public void onClick(View v) {
		setBellWallPaper(v);
	}
}
