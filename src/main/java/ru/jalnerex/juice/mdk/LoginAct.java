/*
 * Shows a splash with a status line and, when a connection exists, either starts loading images at
 * once or first signs the user in to VK through a WebView. On sign-in, the redirect URL is parsed
 * for the access token and user id, which are saved in the "MDKpreferences" file along with a
 * login flag. The StartInit thread then asks Net for image URLs, downloads ten of them while
 * posting progress to the status text through the UI handler, and finally opens MainAct. The
 * static ctx and net are shared by the thread and the static StartMain.
 */
package ru.jalnerex.juice.mdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class LoginAct extends Activity {
	/**
	 * Holds the most recently created instance, so the static StartMain can start MainAct without
	 * an Activity reference.
	 */
	private static Context ctx;
	private Handler handl;
	public static Net net;
	
	private TextView status;
	

	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_lay);
        ctx=this;
        net=new Net(ctx);
               
        // Created on the UI thread, so runnables that StartInit posts to it run on that thread and
        // may touch views.
        handl=new Handler();
        final WebView web= (WebView) findViewById(R.id.webView1);
        
        final RelativeLayout splash= (RelativeLayout) findViewById(R.id.Splash);
        // The result is discarded; no preference is read here.
        ctx.getSharedPreferences("MDKpreferences",MODE_PRIVATE);
        
        splash.setVisibility(View.VISIBLE);
        status=(TextView) findViewById(R.id.stat);
        
        // Without a connection only the message is shown and the splash stays up; no login or
        // loading is attempted.
        if(!net.CheckInternet(ctx))
        {
        	status.setText("No internet!");
        	
        }
        else
        {
        	 status.setText("Loading...");
        	
        	if(!net.CheckToken())
            {          
            	  web.setWebViewClient(new WebViewClient(){
  					
  					@Override
  					public boolean shouldOverrideUrlLoading(WebView view, String url) {
  						
  						int ind=-1;
  						try
  						{
  							// A result of 0 means the URL starts with the redirect address, i.e.
  							// VK has finished authorization.
  							ind = url.indexOf("https://oauth.vk.com/blank.html");
  						}
  						catch (Exception e)
  						{
  							
  						}
  				         if(ind==0)
  				         {
  				        	 // The redirect URL carries the token and user id in its fragment
  				        	 String token;
  				        	try
  				        	{
  				        		ind = url.indexOf("#access_token=");
  				        	}
  				        	catch (Exception e)
  				        	{
  				        		Toast.makeText(ctx, "Login ERROR!", Toast.LENGTH_LONG).show(); 
  				        		CookieManager.getInstance().removeAllCookie();
  				        		finish();
  				        		
  				        	}
  				        	// Both markers are needed, or the substring calls below would get a
  				        	// negative index.
  				        	if(ind<0 || url.indexOf("&expires_in=")<0)
  				        	{
  				        		Toast.makeText(ctx, "Login ERROR!", Toast.LENGTH_LONG).show(); 
  				        		CookieManager.getInstance().removeAllCookie();
  				        		finish();
  				        		return false;
  				        	}
  				        	 // For "...#access_token=abc&expires_in=86400&user_id=42", ind is the
  				        	 // position of '#', and adding 14 skips "#access_token=" to give
  				        	 // "abc". Adding 9 skips "&user_id=" to give "42".
  				        	 token = url.substring(ind+14, url.indexOf("&expires_in="));
  				        	 String userID=url.substring(url.indexOf("&user_id=")+9);
  				        	 SharedPreferences pref= ctx.getSharedPreferences("MDKpreferences",MODE_PRIVATE);
  							 SharedPreferences.Editor editor=pref.edit();
  							 editor.putBoolean("login",true);
  							 editor.putString("token",token);
  							 editor.putString("userID",userID);
  							 // commit writes synchronously, so the login flag is stored before
  							 // loading begins.
  							 editor.commit();
  							 
  							 status.setText("Loading...");
  							 splash.setVisibility(View.VISIBLE);
  							 StartInit.start();  			        	 
  				         }
  				         else
  				         {
  				        	  int ind2=-1;
  				        	  try
  					        	{
  				        		  ind2 = url.indexOf("https://login.vk.com/?act=grant_access&");
  					        	}
  					        	catch (Exception e)
  					        	{
  					        		
  					        	}
  				        	  // On the grant-access step the page is hidden behind the splash; any
  				        	  // other page is shown so the user can log in.
  				        	  if(ind2==0)
  				        	  {
  			        			  web.setVisibility(View.INVISIBLE);
  						          splash.setVisibility(View.VISIBLE);
  						          
  					            }
  				        	  else
  				        	  {
  				        		  web.setVisibility(View.VISIBLE);
  				        	  }
  				        	 Log.d("terra","URL: "+url); 
  			        		 // The URL is loaded here by hand while false is still returned.
  			        		 view.loadUrl(url);   
  				         }
  						return false;
  					}
  					
  				});
            
            	// With response_type=token, VK returns the token in the redirect URL's fragment,
            	// which the client above reads.
            	web.loadUrl("https://api.vk.com/oauth/authorize?client_id=YOUR_CLIENT_ID&redirect_uri=http://oauth.vk.com/blank.html&scope=wall&display=wap&response_type=token");
            }
            else
            {              
            	status.setText("Loading...");
            	splash.setVisibility(View.VISIBLE);
            	StartInit.start();
            }  
        }
        
      
    }
    
    @Override
	protected void onResume() {
		super.onResume();
        SharedPreferences pref= ctx.getSharedPreferences("MDKpreferences",MODE_PRIVATE);
        boolean login = pref.getBoolean("login",false);
        // After a back press (fromMain set) with no saved login, returning to this screen closes
        // it.
        if(!login)
        {
        	boolean from_mn =  pref.getBoolean("fromMain",false);
            if(from_mn)
            {
            	finish(); 	
            }
        }
	}


	/**
	 * Runs off the UI thread; every view change goes through handl.
	 */
	Thread StartInit=new Thread()
    {
    	public void run()
    	{
    		handl.post(new Runnable() {
  				public void run() {
  					status.setText("Loading: 0%");
  				}
  			});
    		
    		String [] UrlsImg=net.StartUrls();
    		if(UrlsImg!=null)
    		{
    			// Indexes 0 to 9 of the returned array. Each finished image adds 10%, so i=0 shows
    			// 10% and i=9 shows 100%.
    			for(int i=0;i<10;i++)
        		{
    				net.DownloadImgFromUrl(UrlsImg[i], i);
    				// A final copy is needed because the anonymous Runnable cannot capture the
    				// changing loop variable.
    				final int a=(i+1)*10;
    				handl.post(new Runnable() 
    				  {
      					public void run() {
      						status.setText("Loading: "+a+"%");
      					}
      				  });          		
        		}
        		handl.post(new Runnable() 
				  {
					public void run() {
						StartMain();
					}
				  }); 
    		}
    		else
    		{
    			handl.post(new Runnable() 
				  {  
					public void run() {
						status.setText("ERROR!");
					}
				  }  );
    		}
    		
    	}
    };
    

    public static void StartMain()
	 {
		 Intent mainIntent = new Intent(ctx,MainAct.class);
		 ctx.startActivity(mainIntent);		 
	 }
    

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets fromMain, which onResume checks, and then finishes. The event is still passed
		// to super.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			SharedPreferences pref= ctx.getSharedPreferences("MDKpreferences",MODE_PRIVATE);
			SharedPreferences.Editor editor=pref.edit();
			editor.putBoolean("fromMain", true);
			editor.commit();
			
			finish();
		}
		
		
		return super.onKeyDown(keyCode, event);
	}
  
    
   
}
