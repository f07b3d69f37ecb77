/*
 * Shows a swipeable feed of images kept in a local cache folder as <number>.jpg, with like,
 * repost, comment, share and zoom controls for the current image. onCreate builds a five-page
 * ViewPager from files 0.jpg to 4.jpg and wires the listeners. The page-change listener maps page
 * positions onto the running ImageNumber, wraps the pager around at its ends, refreshes the
 * counters from net's JSON for that image and starts a background batch download as the end of the
 * loaded list nears. The static net, taken from LoginAct, is shared by all handlers, and worker
 * threads reach the views only through handl posts. Flags in the MDKpreferences preferences decide
 * in onCreate, onResume and on Back whether the activity closes or returns to LoginAct.
 */
package ru.jalnerex.juice.mdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainAct extends Activity 
{
	private ViewPager viewPager;
	private RelativeLayout Mtop, Mbottom;
	private TextView likes,num_comm;
	private Context ctx;
	public static Net net;
	/**
	 * Index of the image shown now, counted from 0 across the whole feed. It changes by one per
	 * counted swipe and names both the cache file (ImageNumber.jpg) and the JSON entry read from
	 * net.
	 */
	private int ImageNumber;
	private ProgressBar progressBar;
	/**
	 * JSON entry for the current image. It is refreshed on each counted page change and read by
	 * the comment, like and repost handlers.
	 */
	private JSONObject jo;
	/**
	 * Created on the UI thread in onCreate, so Runnables posted to it from worker threads run on
	 * the UI thread.
	 */
	private Handler handl;
	private ImageViewTouch ivZoom;
	private ImageView Zoom,Like;
	/**
	 * Folder holding the downloaded images named <image number>.jpg; chosen once in onCreate.
	 */
	private File cacheDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_lay);

		ImageNumber=0;
		ctx=this;

		handl=new Handler();

		// External storage is used only when it is mounted; otherwise the app's private cache
		// folder holds the images.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir=new File(Environment.getExternalStorageDirectory(),"MDKTempImages");
		else
			cacheDir=ctx.getCacheDir();
		if(!cacheDir.exists())
			cacheDir.mkdirs(); 

		//Initialize Shared Preferences
		SharedPreferences pref=ctx.getSharedPreferences("MDKpreferences", MODE_PRIVATE);

		// finish() only requests closing, so the rest of onCreate still runs and the views and
		// listeners below are set up anyway.
		if(!pref.getBoolean("login", false))
			finish();
		
		// NewSettings is cleared before LoginAct starts, so the restart happens once per settings
		// change. CLEAR_TOP drops any activities above an existing LoginAct.
		if(pref.getBoolean("NewSettings", false))
		{
			SharedPreferences.Editor editor=pref.edit();
			editor.putBoolean("NewSettings", false);
			editor.commit();

			Intent i = new Intent(getBaseContext(), LoginAct.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			
			finish();
		}

		Mtop=(RelativeLayout)findViewById(R.id.main_lay_top);
		Mbottom=(RelativeLayout)findViewById(R.id.main_lay_bottom);
		ivZoom=(ImageViewTouch)findViewById(R.id.main_image_view_1);
		ivZoom.setVisibility(View.INVISIBLE);
		progressBar= (ProgressBar)findViewById(R.id.progressBar1M);
		HidePb();
		likes=(TextView)findViewById(R.id.main_likes_tv);
		num_comm=(TextView)findViewById(R.id.main_num_comm);

		// net must already have been created by LoginAct, because every handler below calls it.
		net=LoginAct.net;
		
		List<View> pages = new ArrayList<View>();

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Page i starts with image i from i.jpg, so page position equals image number until the
		// pager first wraps. A missing file leaves that page empty.
		View view = inflater.inflate(R.layout.item_image, null);
		ImageView iv = (ImageView) view.findViewById(R.id.item_iv);
		File imgFile = new  File(cacheDir+"/"+"0.jpg");
	    if(imgFile.exists())
	    {
	    	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	        iv.setImageBitmap(myBitmap);
	    }
	    pages.add(view);
	    
		View view1 = inflater.inflate(R.layout.item_image, null);
		ImageView iv1 = (ImageView) view1.findViewById(R.id.item_iv);
		imgFile = new  File(cacheDir+"/"+"1.jpg");
	    if(imgFile.exists())
	    {
	    	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	        iv1.setImageBitmap(myBitmap);
	    }
		pages.add(view1);
	    
		View view2 = inflater.inflate(R.layout.item_image, null);
		ImageView iv2 = (ImageView) view2.findViewById(R.id.item_iv);
		imgFile = new  File(cacheDir+"/"+"2.jpg");
	    if(imgFile.exists())
	    {
	    	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	        iv2.setImageBitmap(myBitmap);
	    }
		pages.add(view2);
	    
		View view3 = inflater.inflate(R.layout.item_image, null);
		ImageView iv3 = (ImageView) view3.findViewById(R.id.item_iv);
		imgFile = new  File(cacheDir+"/"+"3.jpg");
	    if(imgFile.exists())
	    {
	    	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	        iv3.setImageBitmap(myBitmap);
	    }
		pages.add(view3);
	    
		View view4 = inflater.inflate(R.layout.item_image, null);
		ImageView iv4 = (ImageView) view4.findViewById(R.id.item_iv);
		imgFile = new  File(cacheDir+"/"+"4.jpg");
	    if(imgFile.exists())
	    {
	    	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	        iv4.setImageBitmap(myBitmap);
	    }
		pages.add(view4);

		viewPager = (ViewPager)findViewById(R.id.pager);

		MyPagerAdapter Padapter = new MyPagerAdapter(ctx, pages);

		viewPager.setAdapter(Padapter);
		viewPager.setCurrentItem(0);

		// Counters for image 0. If the entry is null or lacks a field, the exception is swallowed
		// and the labels keep their layout text.
		jo=net.GetJSONInfo(0);
		try 
		{
			likes.setText(jo.getString("likes")+" Likes");
			num_comm.setText(jo.getString("num_comments"));
		} 
		catch (Exception e) 
		{}

		viewPager.setOnTouchListener(new View.OnTouchListener() 
		{
			// A press counts as a tap when the finger moves less than 15 pixels on each axis
			// between down and up. For example, down at x=100 and up at x=112 is a tap, but up at
			// x=116 is not.
			private int tolerance = 15;
			private float pointX;
			private float pointY;

			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
				{
					pointX = event.getX();
					pointY = event.getY();
				}
					break;

				case MotionEvent.ACTION_UP:
				{
					boolean sameX = pointX + tolerance > event.getX()
							&& pointX - tolerance < event.getX();

					boolean sameY = pointY + tolerance > event.getY()
							&& pointY - tolerance < event.getY();

					if (sameX && sameY) // got clicked!
					{
						ShowHideMenu();
					}
				}
				break;
				}
				// Returning false leaves the event to the ViewPager, so swiping still works after
				// a tap is seen.
				return false;
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			// pos is the last selected page and prevPos the page last processed. Several
			// scroll-state callbacks follow one swipe, and this pair makes that swipe count only
			// once.
			int pos=0;
			int prevPos=0;
			@Override
			public void onPageSelected(int position) 
			{
				pos=position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
				
			}

			@Override
			public void onPageScrollStateChanged(int state) 
			{
				// With no connection nothing is counted; once the pager is at rest it is sent back
				// to the last processed page.
				if(net.CheckInternet(ctx))
				{
					// Wrap-around: resting on page 4 jumps without animation to page 1, and
					// resting on page 0 jumps to page 3 once past image 2. Pages 4 and 1, and
					// pages 0 and 3, were given the same image beforehand, so the jump shows no
					// change and the feed can run past five images.
					if(state==ViewPager.SCROLL_STATE_IDLE&&pos==4)
					{
						viewPager.setCurrentItem(1, false);
					}
					else if(state==ViewPager.SCROLL_STATE_IDLE&&pos==0&&ImageNumber>2)
					{
						viewPager.setCurrentItem(3, false);
					}
					
					MyPagerAdapter vadapter = (MyPagerAdapter)viewPager.getAdapter();
					
					// A change of +1 is a forward swipe and -1 a backward one. The values -2 and
					// +2 arise when a wrap-around jump lands between processed pages; for example,
					// prevPos 3 and pos 1 counts as forward.
					if(pos-prevPos==1||pos-prevPos==-2) //Свайп в право=Image++
					{
						ImageNumber=ImageNumber+1;
						// The page ahead is given the next image. For example, going from image 2
						// on page 2 to page 3 makes ImageNumber 3; pages 4 and 1 get image 4 and
						// page 0 gets image 3, ready for either jump.
						if(pos==2)
						{
							vadapter.setPage(3, ImageNumber+1);
						}
						else if(pos==3)
						{
							vadapter.setPage(4, ImageNumber+1);
							vadapter.setPage(1, ImageNumber+1);
							vadapter.setPage(0, ImageNumber);
						}
						else if(pos==4||pos==1)
						{
							vadapter.setPage(2, ImageNumber+1);
						}
					}
					else if(pos-prevPos==-1||pos-prevPos==2) // Image--
					{
						ImageNumber=ImageNumber-1;
						// Mirror of the forward case. At page 1, pages 0 and 3 get image n-1 and
						// page 4 gets image n, matching page 1.
						if(pos==2)
						{
							vadapter.setPage(1, ImageNumber-1);
						}
						else if(pos==1)
						{
							vadapter.setPage(0, ImageNumber-1);
							vadapter.setPage(3, ImageNumber-1);
							vadapter.setPage(4, ImageNumber);
						}
						else if(pos==0||pos==3)
						{
							vadapter.setPage(2, ImageNumber-1);
						}
					}
					
					// Runs once per processed page change. The JSON is read again here because a
					// like may have updated the stored entry through PutJSONInfo.
					if(prevPos!=pos)
					{
						prevPos=pos;

						jo=net.GetJSONInfo(ImageNumber);
						try 
						{
							Log.i("terra","NUM: "+ImageNumber+" JO: "+jo.toString());
							
							String lik=jo.getString("likes");
							String com=jo.getString("num_comments");
							
							UpdateLikes(lik, com);
							
							if(jo.getInt("user_likes")==1)
								Like.setImageResource(R.drawable.like2);
							else
								Like.setImageResource(R.drawable.like_s);
						} 
						// jo is null for an image whose batch has not arrived or has failed; the
						// counters then stay as they are.
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						
						// Prefetch starts when the entry count minus the current index is exactly
						// 9 or 3. For example, with 20 entries, reaching image 11 or 17 starts a
						// download from index 20.
						if(net.GetNumSize()-ImageNumber==9||net.GetNumSize()-ImageNumber==3)
						{
							// Download10 runs off the UI thread; the progress bar is shown and
							// hidden through handl because views may only be touched on the UI
							// thread.
							Thread LoadNewImg=new Thread()
							{
								public void run()
								{
									handl.post(new Runnable()
									{
										public void run()
										{
											ShowPb();
										}
									});

									net.Download10(net.GetNumSize());

									handl.post(new Runnable()
									{
										public void run()
										{
											HidePb();
										}
									});
								}
							};
							LoadNewImg.start();
						}
					}
				}
				else
				{
					if(state==ViewPager.SCROLL_STATE_IDLE)
					{
						Toast.makeText(ctx, "Check your internet", Toast.LENGTH_SHORT).show();
						viewPager.setCurrentItem(prevPos, true);
					}
				}
			}
		});
		
		ImageView Comm=(ImageView)findViewById(R.id.main_comments);
		Comm.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// If jo is null or lacks a field, the initial URL is kept. Otherwise the link is
				// wall<group>_<id>, with Group_1 for type M and Group_2 for any other type.
				String urlComm="http://www.google.com";
				jo=net.GetJSONInfo(ImageNumber);
				try
				{
					if(jo.getString("type").equals("M"))
					{
						urlComm="http://vk.com/wall"+net.Group_1+"_";
					}
					else
					{
						urlComm="http://vk.com/wall"+net.Group_2+"_";
					}

					urlComm=urlComm+jo.getInt("id");
				}
				catch(Exception eee)
				{}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlComm));
				startActivity(browserIntent);
			}
		});
		
		Zoom=(ImageView)findViewById(R.id.main_search);
		Zoom.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				ShowHideZoom();
			}
		});
		
		Like=(ImageView)findViewById(R.id.main_like);
		Like.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// Both threads are built, but only one is started below, chosen by the user_likes
				// value of jo.
				Thread SetLike=new Thread()
				{
					// Stays -1 when the call fails; otherwise it holds the like count returned by
					// net.
					int addL=-1;
					// Capture the image index and its JSON when the like is tapped. The result
					// is then written back to the image that was liked, even if the user has
					// swiped on by the time the server answers.
					final int Local_ImageNumber=ImageNumber;
					final JSONObject value=jo;
					public void run()
					{
						try 
						{
							addL=net.AddLike(value.getInt("id"), value.getString("owner_id"), false);
						} 
						catch (JSONException e1) 
						{
							e1.printStackTrace();
						}
						handl.post(new Runnable()
						{
							public void run()
							{
								if(addL!=-1)
								{
									UpdateLikes(addL+"");
									Toast.makeText(ctx, "Like!", Toast.LENGTH_SHORT).show();
								}
								else
									Toast.makeText(ctx, "Error!", Toast.LENGTH_SHORT).show();
								
								// The returned count and the liked state are written into the
								// captured JSON and stored back for that image, so swiping back to
								// it shows them.
								if(addL!=-1)
									try 
									{
										value.put("likes", addL);
									} catch (JSONException e) {}
								
								try 
								{
									value.put("user_likes", 1);
								} catch (JSONException e) {}
								net.PutJSONInfo(Local_ImageNumber, value);
							}
						});
					}
				};
				Thread DelLike=new Thread()
				{
					int addL=-1;
					final int Local_ImageNumber=ImageNumber;
					final JSONObject value=jo;
					public void run()
					{
						try 
						{
							addL=net.DeleteLike(value.getInt("id"), value.getString("owner_id"));
						} 
						catch (JSONException e1) 
						{
							e1.printStackTrace();
						}
						handl.post(new Runnable()
						{
							public void run()
							{
								if(addL!=-1)
								{
									UpdateLikes(addL+"");
									Toast.makeText(ctx, "Like is deleted!", Toast.LENGTH_SHORT).show();
								}
								else
									Toast.makeText(ctx, "Error!", Toast.LENGTH_SHORT).show();
								
								if(addL!=-1)
									try 
									{
										value.put("likes", addL);
									} catch (JSONException e) {}
								
								try 
								{
									value.put("user_likes", 0);
								} catch (JSONException e) {}
								net.PutJSONInfo(Local_ImageNumber, value);
							}
						});
					}
				};
				
				try 
				{
					// The icon changes before the network call returns. A null jo or a missing
					// user_likes lands in the catch, and then no thread starts.
					if(jo.getInt("user_likes")==0)
					{
						Like.setImageResource(R.drawable.like2);
						SetLike.start();
					}
					else
					{
						Like.setImageResource(R.drawable.like);
						DelLike.start();
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
		
		ImageView Repost=(ImageView)findViewById(R.id.main_vk_share);
		Repost.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// jo is null for an image whose batch has not arrived or has failed: no post to share.
				if(jo==null) return;
				Like.setImageResource(R.drawable.like2);

				Thread SetLike=new Thread()
				{
					int addL=-1;
					final int Local_ImageNumber=ImageNumber;
					final JSONObject value=jo;
					public void run()
					{
						try 
						{
							// Same as the like path, but AddLike is called with true; a result of
							// -1 is reported as already shared.
							addL=net.AddLike(value.getInt("id"), value.getString("owner_id"), true);
						} 
						catch (JSONException e1) 
						{
							e1.printStackTrace();
						}
						handl.post(new Runnable()
						{
							public void run()
							{
								if(addL!=-1)
								{
									UpdateLikes(addL+"");
									Toast.makeText(ctx, "Shared on your page!", Toast.LENGTH_SHORT).show();
								}
								else
									Toast.makeText(ctx, "Alredy shared!", Toast.LENGTH_SHORT).show();
								
								if(addL!=-1)
									try 
									{
										value.put("likes", addL);
									} catch (JSONException e) {}
								
								try 
								{
									value.put("user_likes", 1);
								} catch (JSONException e) {}
								net.PutJSONInfo(Local_ImageNumber, value);
							}
						});
					}
				};
				SetLike.start();
			}
		});
		
		ImageView Share=(ImageView)findViewById(R.id.main_share);
		Share.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				try
				{
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/jpeg");
					// Points the share at the cache file of the current image through an absolute
					// file URI.
					share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+cacheDir+"/"+ImageNumber+".jpg"));

					startActivity(Intent.createChooser(share, "Share Image"));
				}
				catch(Exception ee)
				{}
			}
		});
		
		ImageView Settings=(ImageView)findViewById(R.id.main_settings);
		Settings.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(ctx,SettingsAct.class);
				ctx.startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();

		SharedPreferences pref=ctx.getSharedPreferences("MDKpreferences", MODE_PRIVATE);

		// A logout or a clear request closes this screen; clear is reset and fromMain is set to
		// true first, as on Back.
		if(!pref.getBoolean("login", false)||pref.getBoolean("clear", false))
		{
			SharedPreferences.Editor editor=pref.edit();
			editor.putBoolean("clear", false);
			editor.putBoolean("fromMain", true);
			editor.commit();
			finish();
		}
		
		// Same restart to LoginAct as in onCreate, for settings that changed while this activity
		// was paused.
		if(pref.getBoolean("NewSettings", false))
		{
			SharedPreferences.Editor editor=pref.edit();
			editor.putBoolean("NewSettings", false);
			editor.commit();
			
			Intent i = new Intent(getBaseContext(), LoginAct.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			
			finish();
		}
	}
	
	void ShowHideMenu()
    {
    	// Both bars are toggled together, following the top bar.
    	if(Mtop.getVisibility()==View.VISIBLE)
    	{
    		Mtop.setVisibility(View.INVISIBLE);
    		Mbottom.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		Mtop.setVisibility(View.VISIBLE);
    		Mbottom.setVisibility(View.VISIBLE);
    	} 
    }
	
	/**
	 * Toggles between the pager and the zoomable view. Opening reloads the current image's file
	 * each time, while closing only swaps visibility.
	 */
	void ShowHideZoom()
	{
		if(ivZoom.getVisibility()==View.VISIBLE)
		{
			ivZoom.setVisibility(View.INVISIBLE);
			viewPager.setVisibility(View.VISIBLE);
			Zoom.setImageResource(R.drawable.ic_action_search_s);
			return;
		}
		
		// If the file is missing, the zoom view keeps whatever bitmap it showed last.
		File imgFile = new File(cacheDir, ImageNumber+".jpg");
		if(imgFile.exists())
		{
		    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		    ivZoom.setImageBitmap(myBitmap);
		}
		
		ivZoom.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.INVISIBLE);
		Zoom.setImageResource(R.drawable.ic_action_search2);
	}

	void PushLikes()
	{
		Like.setPressed(true);
	}

	void HidePb()
	{
		progressBar.setVisibility(View.INVISIBLE);
	}

	void ShowPb()
	{
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets both counters. The one-argument form below leaves the comment count alone and is used
	 * for like results.
	 */
	private void UpdateLikes(String num,String num_c)
	{
		likes.setText(num+" Likes");
		num_comm.setText(num_c);
	}
	
	private void UpdateLikes(String num)
	{
		likes.setText(num+" Likes");
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Back sets fromMain, closes the activity and still passes the key on to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			//Initialize Shared Preferences
			SharedPreferences pref=ctx.getSharedPreferences("MDKpreferences", MODE_PRIVATE);
			SharedPreferences.Editor editor=pref.edit();
			editor.putBoolean("fromMain", true);
			editor.commit();
			
			finish();
		}
		
        return super.onKeyDown(keyCode, event);
    }
}
