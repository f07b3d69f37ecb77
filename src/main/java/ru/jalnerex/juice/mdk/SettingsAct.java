/*
 * A settings screen that lets the user toggle two starred options, log out, or clear the image
 * cache. The current choice is held in the Group field, which is loaded from the "MDKpreferences"
 * store and changed only in memory by the two toggle rows. It is written back to that store only
 * when the user confirms logout, confirms cache clearing, or presses Back, and only if it differs
 * from the stored value. Each of those paths also sets "NewSettings" to true.
 */
package ru.jalnerex.juice.mdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class SettingsAct extends Activity{
	/**
	 * Encodes both stars: 0 means both shown as ok, 1 means MDK ok and ORLY off, 2 means ORLY ok
	 * and MDK off; no value turns both off.
	 */
	int Group;
	private Context ctx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.settings_lay);

		ctx = this;
		final ImageView MDKstar = (ImageView) findViewById(R.id.MDKstar);
		final ImageView ORLYstar = (ImageView) findViewById(R.id.ORLYstar);
		SharedPreferences pref = ctx.getSharedPreferences("MDKpreferences", MODE_PRIVATE);
		Group = pref.getInt("Group", 0);
		
		// A stored value outside 0 to 2 matches no branch, so both images keep whatever the layout
		// gives them.
		if (Group==0){
			MDKstar.setImageResource(R.drawable.sett_ok);
			ORLYstar.setImageResource(R.drawable.sett_ok);
		}
		else if(Group==1){
			MDKstar.setImageResource(R.drawable.sett_ok);
			ORLYstar.setImageResource(R.drawable.sett_no);
		}
		else if(Group==2){
			MDKstar.setImageResource(R.drawable.sett_no);
			ORLYstar.setImageResource(R.drawable.sett_ok);
		}
		RelativeLayout MDK = (RelativeLayout) findViewById(R.id.set_MDK);
		MDK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Tapping MDK never leaves both off: 0 goes to 2 (MDK off), 1 goes to 2 (swap so
				// only ORLY is on), and 2 goes back to 0.
				if(Group==0){
					MDKstar.setImageResource(R.drawable.sett_no);
					Group=2;
				}
				else if (Group ==1){
					MDKstar.setImageResource(R.drawable.sett_no);
					ORLYstar.setImageResource(R.drawable.sett_ok);
					Group=2;
				}
				else if (Group ==2){
					MDKstar.setImageResource(R.drawable.sett_ok);
					Group=0;
				}
			}
		});
		
		RelativeLayout ORLY = (RelativeLayout) findViewById(R.id.set_Orly);
		ORLY.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Mirror of the MDK row: 0 goes to 1 (ORLY off), 1 goes back to 0, and 2 goes to 1
				// (swap so only MDK is on).
				if (Group ==0){
					ORLYstar.setImageResource(R.drawable.sett_no);
					Group=1;
				}
				else if(Group==1){
					ORLYstar.setImageResource(R.drawable.sett_ok);
					Group=0;
				}				
				else if(Group==2){
					MDKstar.setImageResource(R.drawable.sett_ok);
					ORLYstar.setImageResource(R.drawable.sett_no);
					Group=1;
				}
			}
		});
		
		RelativeLayout Logout = (RelativeLayout) findViewById(R.id.set_Logout);
		Logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				final TextView tv = new TextView(ctx);
				alert.setView(tv);
				  tv.setText("Logout and exit?");
				  alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					  	
					  	// Logging out wipes all WebView cookies and resets the stored login flag,
					  	// token and user id before the screen closes.
					  	CookieManager cookieManager = CookieManager.getInstance();
						cookieManager.removeAllCookie();
						SharedPreferences pref = ctx.getSharedPreferences("MDKpreferences", MODE_PRIVATE);
						SharedPreferences.Editor editor=pref.edit();
						editor.putBoolean("login", false);
						editor.putString("token", "");
	    				editor.putString("userID", "");
	    				// Group is written only when it changed, so "NewSettings" is raised only
	    				// for a real change and not on every logout.
	    				if(Group != pref.getInt("Group", 0)){
	    					editor.putInt("Group", Group);
	    					editor.putBoolean("NewSettings", true);	    					
	    				}
	    				
	    				// commit() writes synchronously, so the values are on disk before finish()
	    				// returns control to the previous screen.
	    				editor.commit();
	    				Toast.makeText(ctx, "Logout done", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.cancel();
				    }
				});
				alert.show();
			}
		});
		RelativeLayout Clear = (RelativeLayout) findViewById(R.id.set_Clear);
		Clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				final TextView tv = new TextView(ctx);
				alert.setView(tv);
				  tv.setText("Clear cache?");
				  alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					  	File cacheDir;
						// Uses the "MDKTempImages" folder on external storage when it is mounted,
						// and the app's internal cache directory otherwise.
						if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
							cacheDir=new File(android.os.Environment.getExternalStorageDirectory(), "MDKTempImages");
						}
						else{
							cacheDir=ctx.getCacheDir();
						}
						if(!cacheDir.exists()){
							cacheDir.mkdirs();
						}
						// Removes the folder's contents and then the folder itself; the boolean
						// result is not checked.
						deleteDirectory(cacheDir);
						SharedPreferences pref = ctx.getSharedPreferences("MDKpreferences", MODE_PRIVATE);
						SharedPreferences.Editor editor=pref.edit();
						editor.putBoolean("clear", true);
						 if(Group != pref.getInt("Group", 0)){
		    					editor.putInt("Group", Group);
		    					editor.putBoolean("NewSettings", true);	    					
		    				}
						editor.commit();
						// A second preferences file is emptied completely, not key by key.
						SharedPreferences prefFiles = ctx.getSharedPreferences("MDKpreferencesFiles", MODE_PRIVATE);
						SharedPreferences.Editor editorFiles=prefFiles.edit();
						editorFiles.clear();
						editorFiles.commit();
						Toast.makeText(ctx, "Сache is cleared", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.cancel();
				    }
				});
				alert.show();
			}
		});
	}
	/**
	 * Recursively deletes everything under path, then path itself, and returns whether that final
	 * delete succeeded. Subfolders are emptied first, because a directory can only be deleted once
	 * it is empty. Failures on single children are ignored, so a false result is the only sign
	 * that something remained.
	 */
	static public boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      // When listFiles returns null, it reports success without trying to delete path.
	      if (files == null) {
	          return true;
	      }
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    // For a path that does not exist, this returns false.
	    return( path.delete() );
	  }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			SharedPreferences pref = ctx.getSharedPreferences("MDKpreferences", MODE_PRIVATE);
			// On Back, a changed Group is saved and the activity finishes; an unchanged one is
			// simply left to the default Back handling.
			if(Group != pref.getInt("Group", 0)){
				SharedPreferences.Editor editor=pref.edit();
					editor.putInt("Group", Group);
					editor.putBoolean("NewSettings", true);	
					editor.commit();
					finish();	    					
				}
            break;
        }
        // The key is always passed on to the default handler, including after the finish() above.
        return super.onKeyDown(keyCode, event);
    }	
}
