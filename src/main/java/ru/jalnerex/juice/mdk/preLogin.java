/*
 * A start screen that cycles five pictures in an animated ImageSwitcher and offers a button
 * leading to LoginAct. If the stored "login" flag is set, it opens LoginAct straight away. A
 * self-restarting CountDownTimer drives the slideshow; it is cancelled in onPause and started
 * again in onResume. On resume, a "fromMain" flag makes the screen clear that flag and close
 * itself.
 */
package ru.jalnerex.juice.mdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

public class preLogin extends Activity{
	CountDownTimer CDT;
	Context ctx;
	ImageSwitcher imageSwitcher;
	/**
	 * The array length sets where the slideshow index wraps back to zero.
	 */
	Integer[] pictures = new Integer[]{R.drawable.makaka, R.drawable.kot,R.drawable.pes,R.drawable.orel,R.drawable.panda};
	int i;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx =this;
		setContentView(R.layout.pre_login_lay); 
		Animation out = AnimationUtils.loadAnimation(ctx, R.anim.reg_anim_out);
		Animation in = AnimationUtils.loadAnimation(ctx, R.anim.reg_anim_in);
		imageSwitcher=(ImageSwitcher) findViewById(R.id.pre_iv);
		imageSwitcher.setFactory(new MyImageSwitcherFactory());
		imageSwitcher.setInAnimation(in);
		imageSwitcher.setOutAnimation(out);
		// The first picture shown is the last of the pictures. The timer then continues from
		// index 0.
		imageSwitcher.setImageResource(pictures[4]);
		
		i=0;
		// The five-second countdown acts only in onFinish: it shows one picture, advances the
		// index, and restarts itself, so pictures change every five seconds.
		CDT =new CountDownTimer(5000, 1000){
			public void onTick(long millisUntilFinished) {
				
			}
			public void onFinish() {
				imageSwitcher.setImageResource(pictures[i]);
				i++;
				// With five pictures the order of shown indexes runs 0, 1, 2, 3, 4, then wraps to
				// 0.
				if(i == pictures.length)i=0;
				start();
			}
		};
		SharedPreferences pref = ctx.getSharedPreferences("MDKpreferences", MODE_PRIVATE);
		// Users already logged in skip the slideshow button, although onResume still starts the
		// timer.
		if(pref.getBoolean("login", false)){
			Intent intent = new Intent(ctx, LoginAct.class);			
			ctx.startActivity(intent);
		}
		else{	
			CDT.start();
			LinearLayout button = (LinearLayout) findViewById(R.id.pre_button);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ctx, LoginAct.class);			
					ctx.startActivity(intent);
				}
			});
		}
	}	
	@Override
	protected void onPause() {
		super.onPause();
		CDT.cancel();
	}
	@Override
	protected void onResume() {
		super.onResume();
		CDT.start();
		SharedPreferences pref = ctx.getSharedPreferences("MDKpreferences", MODE_PRIVATE);
		// The flag is reset before finish(), so it closes this screen only once.
		if(pref.getBoolean("fromMain", false)){
			SharedPreferences.Editor editor = pref.edit();
    		editor.putBoolean("fromMain", false);
    		editor.commit();
    		finish();
		}
	}
	/**
	 * Builds the two views the ImageSwitcher alternates between: each fills its parent, is
	 * center-cropped, and has a black background.
	 */
	private class MyImageSwitcherFactory implements ViewSwitcher.ViewFactory{
	    public View makeView() {
	      ImageView imageView = new ImageView(
	          preLogin.this);
	      imageView.setBackgroundColor(Color.BLACK);
	      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	      imageView.setLayoutParams(new
	          FrameLayout.LayoutParams(
	              FrameLayout.LayoutParams.FILL_PARENT,
	              FrameLayout.LayoutParams.FILL_PARENT));
	      return imageView;
	    }
	}
}
