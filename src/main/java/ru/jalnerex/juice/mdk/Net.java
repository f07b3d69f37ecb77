/*
 * Fetches photo posts from two fixed wall owners over an HTTP JSON API, keeps per-post metadata in
 * two JSON arrays, caches the images as numbered JPEG files, and sends like and unlike requests
 * with a stored access token. A display position num maps onto those arrays through the saved
 * group choice SetGroup. With 0, even positions belong to the Group_1 array at num/2 and odd ones
 * to the Group_2 array at (num-1)/2; with 1 or 2, one array is indexed by num directly. StartUrls
 * fills the first ten positions and must run first, since it reloads SetGroup and Download10
 * continues each array from the stored offset of the entry just before the requested block.
 * Download10 then fetches the next five photos per batch through GetImgUrlMDK5 and GetImgUrlORLY5
 * and saves each one under its position through DownloadImgFromUrl, while NumSize tracks how many
 * positions are claimed.
 */
package ru.jalnerex.juice.mdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Net {
	private Context ctx;
	/**
	 * Per-group lists of post entries, indexed by the group's own position 0, 1, 2 and so on. Each
	 * entry is a JSONObject with id, owner_id, offset (the post's place in the wall listing it
	 * came from), likes, num_comments, user_likes, url and type, which is M for Group_1 and O for
	 * Group_2.
	 */
	private JSONArray ImgInfoMDK, ImgInfoORLY;
	private JSONArray resArrDefault;
	private File cacheDir;
	/**
	 * Count of positions claimed so far. StartUrls adds one per stored photo, and Download10 adds
	 * 10 before loading and takes them back on each of its false returns.
	 */
	private int NumSize;
	private SharedPreferences pref;
	/**
	 * Group choice read from preferences key Group, default 0. With 0 both groups are interleaved,
	 * with 1 only Group_1 is used, and with 2 only Group_2 is used; StartUrls also treats any
	 * other value as 2. Only the constructor and StartUrls reload it.
	 */
	private int SetGroup;
	/**
	 * Owner ids sent as owner_id in the wall requests and copied into every entry built from that
	 * group's posts.
	 */
	public String Group_1="-10639516";//mdk
	public String Group_2="-36775802";//orly
	// The system property "mdk.api.server" points the API calls elsewhere, such as at a stand-in.
	private static String SERVER = System.getProperty("mdk.api.server", "https://api.vk.com/method/");
	
	/**
	 * Reads the preferences and group choice, picks the image cache directory and creates it if
	 * needed. Both entry arrays start empty, so GetJSONInfo finds nothing until StartUrls or
	 * Download10 has filled them.
	 */
	Net(Context context){
		ctx=context;
		ImgInfoMDK=new JSONArray();
		ImgInfoORLY=new JSONArray();
		NumSize=0;
		pref = ctx.getSharedPreferences("MDKpreferences", Context.MODE_PRIVATE);
		SetGroup=pref.getInt("Group",0);
		
		// Images go to MDKTempImages on external storage when it is mounted, otherwise to the
		// app's private cache directory. The choice is made once per Net instance.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) cacheDir = new File(Environment.getExternalStorageDirectory(), "MDKTempImages");
		else cacheDir=context.getCacheDir();
		// If the directory cannot be created, the FileOutputStream in DownloadImgFromUrl throws
		// later and that method returns false.
		if(!cacheDir.exists()) cacheDir.mkdirs();
		
		// Five identical placeholder entries with likes and num_comments set to -1.
		resArrDefault=new JSONArray();
		for(int i = 0; i < 5; i++){
			JSONObject res=new JSONObject();
			try {
				res.put("id", 1386563);
				res.put("owner_id", Group_2);
				res.put("offset", 0);
				res.put("likes",-1);
				res.put("num_comments", -1);
				res.put("user_likes", 1);
				res.put("url", "http://cs303415.userapi.com/v303415060/373d/0B3aCYJ__8w.jpg");
				res.put("type", "O");
				 resArrDefault.put( i,res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * True only when an active network exists and reports itself available; a null NetworkInfo
	 * gives false. The context is used only to reach the connectivity service.
	 */
	Boolean CheckInternet(Context cnx){
		ConnectivityManager cm = (ConnectivityManager)cnx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			return info.isAvailable();
		}
		return false;
	}
	/**
	 * Sends wall.addLike for post ID on owner_id's wall, adding repost=1 when repost is true, and
	 * returns the new count read from response.likes. Any exception is swallowed, so no network, a
	 * failed request or a reply without that field all give -1.
	 */
	public int AddLike(int ID, String owner_id, Boolean repost){
		int res=-1;
		if(CheckInternet(ctx)){
		try {
			HttpClient httpclient = new DefaultHttpClient();
			// The token is reread from preferences on each call, and an empty token is still sent.
			String murl=SERVER+"wall.addLike?access_token="+pref.getString("token", "")+"&owner_id="+owner_id+"&post_id="+ID;
			if(repost) murl=murl+"&repost=1";
			HttpGet httpGetRequest = new HttpGet(murl);
			HttpResponse response = httpclient.execute(httpGetRequest);
		    HttpEntity entity = response.getEntity();
		    BufferedReader r = new BufferedReader(new InputStreamReader(entity.getContent(), "utf8"));
		    // Only the first line of the body is parsed, so the JSON reply must arrive on a single
		    // line.
		    String line=r.readLine();
		    Log.i("terra","IN LINE: "+ line);
		    JSONObject jObject = new JSONObject(line);
		    res=jObject.getJSONObject("response").getInt("likes");
		} catch (Exception e) {
		}	
		}
		return res;
	}
	/**
	 * Mirrors AddLike with wall.deleteLike and no repost flag. It returns the like count after
	 * removal, or -1 when offline or on any error.
	 */
	public int DeleteLike(int ID, String owner_id){
		int res=-1;
		if(CheckInternet(ctx)){
		try {
			HttpClient httpclient = new DefaultHttpClient();
			String murl=SERVER+"wall.deleteLike?access_token="+pref.getString("token", "")+"&owner_id="+owner_id+"&post_id="+ID;
			HttpGet httpGetRequest = new HttpGet(murl);
			HttpResponse response = httpclient.execute(httpGetRequest);
		    HttpEntity entity = response.getEntity();
		    BufferedReader r = new BufferedReader(new InputStreamReader(entity.getContent(), "utf8"));
		    String line=r.readLine();
		    Log.i("terra","IN LINE: "+ line);
		    JSONObject jObject = new JSONObject(line);
		    res=jObject.getJSONObject("response").getInt("likes");
		} catch (Exception e) {
		}
		}
		return res;
	}
	/**
	 * Returns the URLs for display positions 0 to 9 and stores each photo post's entry in the
	 * group arrays. Only posts whose attachment has type photo are kept. Slots stay null when too
	 * few photo posts turn up, and the whole result is null when offline or when a request or a
	 * required post field fails.
	 */
	public String[] StartUrls(){
		// Preferences and group choice are reread here, so a changed Group setting takes effect
		// from this call on.
		pref = ctx.getSharedPreferences("MDKpreferences", Context.MODE_PRIVATE);
		SetGroup=pref.getInt("Group",0);
		String[] res=new String[10];
		if(CheckInternet(ctx)){
			if(SetGroup==0){
				// both groups: MDK images on even slots, ORLY images on odd slots
				try {
					HttpClient httpclient = new DefaultHttpClient();
					String murl=SERVER+"wall.get?access_token="+pref.getString("token", "")+"&owner_id="+Group_1+"&offset=0&count=20";
					HttpGet httpGetRequest = new HttpGet(murl);
					HttpResponse response = httpclient.execute(httpGetRequest);
				    HttpEntity entity = response.getEntity();
				    BufferedReader r = new BufferedReader(new InputStreamReader(entity.getContent(), "utf8"));
				    String line=r.readLine();
				    JSONObject jObject = new JSONObject(line);
				    JSONArray AllNews=jObject.getJSONArray("response");
				    int kolvo=0;
				    // Walks up to 20 posts. Response element 0 is skipped, so post i is read at
				    // index i+1. A missing index or a missing id, likes or comments field throws
				    // to the outer catch and turns the whole result into null.
				    for(int i =0; i < 20; i++){
				    	JSONObject res1= new JSONObject(); 
				    	JSONObject js=AllNews.getJSONObject(i+1);
				    	res1.put("id", js.getInt("id"));
						res1.put("owner_id", Group_1);
						res1.put("offset", i);
						res1.put("likes",js.getJSONObject("likes").getInt("count"));
						res1.put("num_comments", js.getJSONObject("comments").getInt("count"));
						res1.put("user_likes",js.getJSONObject("likes").getInt("user_likes"));
				    	// Only the attachment part is guarded. A post with no attachment, no photo
				    	// or no src_big is logged and skipped, while the fields read above must be
				    	// present.
				    	try{
				        JSONObject attachment=js.getJSONObject("attachment");
				        if(attachment.getString("type").equals("photo")){
				        	JSONObject photo=attachment.getJSONObject("photo");
				        	res1.put("url", photo.getString("src_big"));
							res1.put("type", "M");
				        	// The check comes after res1 is built and before it is stored, so the
				        	// sixth photo is read and then dropped. By then slots 0, 2, 4, 6 and 8
				        	// hold the five MDK URLs.
				        	if(kolvo==5) break;
				        	res[kolvo*2]=photo.getString("src_big");
				        	ImgInfoMDK.put(kolvo,res1);
				        	NumSize++;
				        	kolvo++;
				        }else Log.d("terra","NEXT IMAGE StartInit");
				        }catch(Exception e){
				        	Log.d("terra","NEXT IMAGE StartInit");
				        }
				    }
				    // kolvo counts on from 5, so second-group photos fill odd slots. For
				    // example, kolvo 7 goes to slot 5 and ORLY index 2. It is set to 5 here, as
				    // the first loop stops short of 5 when the first group has fewer photos.
				    kolvo=5;
				    murl=SERVER+"wall.get?access_token="+pref.getString("token", "")+"&owner_id="+Group_2+"&offset=0&count=20";
				    HttpGet httpGetRequest1 = new HttpGet(murl);
				    entity = httpclient.execute(httpGetRequest1).getEntity();
				    BufferedReader r1 = new BufferedReader(new InputStreamReader(entity.getContent(), "utf8"));
				    line=r1.readLine();
				    AllNews=new JSONObject(line).getJSONArray("response");
				    for(int i =0; i < 20; i++){
				    	JSONObject res1= new JSONObject(); 
				    	JSONObject js=AllNews.getJSONObject(i+1);
				    	res1.put("id", js.getInt("id"));
						res1.put("owner_id", Group_2);
						res1.put("offset", i);
						res1.put("likes",js.getJSONObject("likes").getInt("count"));
						res1.put("num_comments", js.getJSONObject("comments").getInt("count"));
						res1.put("user_likes",js.getJSONObject("likes").getInt("user_likes"));
				    	try{
				        JSONObject attachment=js.getJSONObject("attachment");
				        if(attachment.getString("type").equals("photo")){
				        	JSONObject photo=attachment.getJSONObject("photo");
				        	res1.put("url", photo.getString("src_big"));
							res1.put("type", "O");
				        	// The sixth ORLY photo ends the call at once with the filled array. If
				        	// fewer turn up, the loop runs out and res is returned below with some
				        	// odd slots still null.
				        	if(kolvo==10) return res;
				        	res[(kolvo-5)*2+1]=photo.getString("src_big");
				        	ImgInfoORLY.put(kolvo-5,res1);
				        	NumSize++;
				        	kolvo++;
				        }else Log.d("terra","NEXT IMAGE StartInit");
				        }catch(Exception e){
				        	Log.d("terra","NEXT IMAGE StartInit");
				        }
				    }
				} catch (Exception e) {
					// Partial URLs are discarded here, but entries already put into the group
					// arrays and the NumSize increments stay.
					res=null;
				}		
		     }
			else if(SetGroup==1){
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String murl=SERVER+"wall.get?access_token="+pref.getString("token", "")+"&owner_id="+Group_1+"&offset=0&count=20";
				HttpGet httpGetRequest = new HttpGet(murl);
				HttpResponse response = httpclient.execute(httpGetRequest);
			    HttpEntity entity = response.getEntity();
			    BufferedReader r = new BufferedReader(new InputStreamReader(entity.getContent(), "utf8"));
			    String line=r.readLine();
			    JSONObject jObject = new JSONObject(line);
			    JSONArray AllNews=jObject.getJSONArray("response");
			    int kolvo=0;
			    for(int i =0; i < 20; i++){
			    	JSONObject res1= new JSONObject(); 
			    	JSONObject js=AllNews.getJSONObject(i+1);
			    	res1.put("id", js.getInt("id"));
					res1.put("owner_id", Group_1);
					res1.put("offset", i);
					res1.put("likes",js.getJSONObject("likes").getInt("count"));
					res1.put("num_comments", js.getJSONObject("comments").getInt("count"));
					res1.put("user_likes",js.getJSONObject("likes").getInt("user_likes"));
			    	try{
			        JSONObject attachment=js.getJSONObject("attachment");
			        if(attachment.getString("type").equals("photo")){
			        	JSONObject photo=attachment.getJSONObject("photo");
			        	res1.put("url", photo.getString("src_big"));
						res1.put("type", "M");
			        	// With Group_1 alone, ten photos fill res and ImgInfoMDK at the same
			        	// indexes 0 to 9, and the eleventh photo returns.
			        	if(kolvo==10) return res;
			        	res[kolvo]=photo.getString("src_big");
			        	ImgInfoMDK.put(kolvo,res1);
			        	NumSize++;
			        	kolvo++;
			        }else Log.d("terra","NEXT IMAGE StartInit");
			        }catch(Exception e){
			        	Log.d("terra","NEXT IMAGE StartInit");
			        }
			    }
			} catch (Exception e) {
				res=null;
			}
			}else{
				try {
					HttpClient httpclient = new DefaultHttpClient();
					String murl=SERVER+"wall.get?access_token="+pref.getString("token", "")+"&owner_id="+Group_2+"&offset=0&count=20";
					HttpGet httpGetRequest = new HttpGet(murl);
					HttpResponse response = httpclient.execute(httpGetRequest);
				    HttpEntity entity = response.getEntity();
				    BufferedReader r = new BufferedReader(new InputStreamReader(entity.getContent(), "utf8"));
				    String line=r.readLine();
				    JSONObject jObject = new JSONObject(line);
				    JSONArray AllNews=jObject.getJSONArray("response");
				    int kolvo=0;
				    for(int i =0; i < 20; i++){
				    	JSONObject res1= new JSONObject(); 
				    	JSONObject js=AllNews.getJSONObject(i+1);
				    	res1.put("id", js.getInt("id"));
						res1.put("owner_id", Group_2);
						res1.put("offset", i);
						res1.put("likes",js.getJSONObject("likes").getInt("count"));
						res1.put("num_comments", js.getJSONObject("comments").getInt("count"));
						res1.put("user_likes",js.getJSONObject("likes").getInt("user_likes"));
				    	try{
				        JSONObject attachment=js.getJSONObject("attachment");
				        if(attachment.getString("type").equals("photo")){
				        	JSONObject photo=attachment.getJSONObject("photo");
				        	res1.put("url", photo.getString("src_big"));
							res1.put("type", "O");
				        	if(kolvo==10) return res;
				        	res[kolvo]=photo.getString("src_big");
				        	ImgInfoORLY.put(kolvo,res1);
				        	NumSize++;
				        	kolvo++;
				        }else Log.d("terra","NEXT IMAGE StartInit");
				        }catch(Exception e){
				        	Log.d("terra","NEXT IMAGE StartInit");
				        }
				    }
				} catch (Exception e) {
					res=null;
				}
			}
	    }else{
	      // Being offline yields null rather than an array of nulls.
	      res=null;
		}
		return res;
	}
	/**
	 * Returns the stored entry for display position num, mapped the same way as StartUrls and
	 * Download10. For example, with SetGroup 0, num 7 is odd and reads ImgInfoORLY at (7-1)/2 = 3,
	 * while num 6 reads ImgInfoMDK at 3. An unfilled, out-of-range or negative position, or a
	 * SetGroup outside 0 to 2, gives null.
	 */
	public JSONObject GetJSONInfo(int num){
		JSONObject res=null;
		if ((SetGroup==0&&num%2==0)||SetGroup==1){
			int RealNum=num;
			if(SetGroup==0&&num%2==0) RealNum=num/2;
			try {
				res=ImgInfoMDK.getJSONObject(RealNum);
			} catch (JSONException e) {}
		}else if((SetGroup==0&&num%2!=0)||SetGroup==2){
			int RealNum=num;
			if(SetGroup==0&&num%2!=0) RealNum=(num-1)/2;
			try {
				res=ImgInfoORLY.getJSONObject(RealNum);
			} catch (JSONException e) {}
		}
		return res;
	}
	/**
	 * Replaces the entry at display position num, mapped as in GetJSONInfo. An index past the
	 * array's end pads the array with nulls, a negative index is ignored through the caught
	 * exception, and a SetGroup outside 0 to 2 stores nothing.
	 */
	public void PutJSONInfo(int num, JSONObject value){
		if ((SetGroup==0&&num%2==0)||SetGroup==1){
			int RealNum=num;
			if(SetGroup==0&&num%2==0) RealNum=num/2;
			try {
				ImgInfoMDK.put(RealNum,value);
			} catch (JSONException e) {
			}
		}else if((SetGroup==0&&num%2!=0)||SetGroup==2){
			int RealNum=num;
			if(SetGroup==0&&num%2!=0) RealNum=(num-1)/2;
			try {
				ImgInfoORLY.put(RealNum,value);
			} catch (JSONException e) {}
		}
	}
	/**
	 * Loads the block of ten display positions starting at num and downloads each image into the
	 * file named after its position. It returns false when offline, for a SetGroup outside 0 to 2,
	 * or when a batch cannot supply five entries. Otherwise it returns true once all entries are
	 * stored, whatever the single downloads return.
	 */
	public Boolean Download10(int num){
		// NumSize is raised before any work, so it already counts the block while it loads. Each
		// false return takes the 10 back.
		NumSize=NumSize+10;
		if(CheckInternet(ctx)){
			if(SetGroup==0){
				int NEWoffset;
				JSONArray newInfo;
				// With both groups, a block holds five positions per group. For example, num 10
				// gives RealNum 5, so MDK entries 5 to 9 go to files 10, 12, 14, 16 and 18, and
				// ORLY entries 5 to 9 go to files 11, 13, 15, 17 and 19.
				int RealNum=num/2;
				try {
					NEWoffset=0;
					// Continues the wall from the post after the entry at RealNum-1, which must
					// already be stored or the JSONException ends the block with false. At RealNum
					// 0 the wall is read from its start.
					if(RealNum!=0) NEWoffset=ImgInfoMDK.getJSONObject(RealNum-1).getInt("offset")+1;
					newInfo=GetImgUrlMDK5(NEWoffset);
					// getJSONObject(i) throws when the batch has fewer than five photos, which
					// ends the block with false; entries already put in this loop stay in place.
					for(int i = 0; i < 5; i++){
						ImgInfoMDK.put(RealNum+i,newInfo.getJSONObject(i));
						Log.w("terra","Start MDK "+(num+i*2));
						DownloadImgFromUrl(newInfo.getJSONObject(i).getString("url"),num+i*2);
					}
				} catch (JSONException e) {
					NumSize=NumSize-10;
					return false;
				}
				RealNum=num/2;
				try {
					NEWoffset=0;
					if(RealNum!=0) NEWoffset=ImgInfoORLY.getJSONObject(RealNum-1).getInt("offset")+1;
					newInfo=GetImgUrlORLY5(NEWoffset);
					for(int i = 0; i < 5; i++){
						ImgInfoORLY.put(RealNum+i,newInfo.getJSONObject(i));
						Log.w("terra","Start ORLY "+(num+1+i*2));
						DownloadImgFromUrl(newInfo.getJSONObject(i).getString("url"),num+1+i*2);
					}
				} catch (JSONException e) {
				          NumSize=NumSize-10;
					return false;
				}
			} else if(SetGroup==1){
				int NEWoffset;
				JSONArray newInfo;
				// With one group, a block takes ten consecutive positions in two batches of five.
				// For example, num 10 fetches entries 10 to 14, then continues after entry 14's
				// stored offset for entries 15 to 19.
				int RealNum=num;
				try {
					NEWoffset=0;
					if(RealNum!=0) NEWoffset=ImgInfoMDK.getJSONObject(RealNum-1).getInt("offset")+1;
					newInfo=GetImgUrlMDK5(NEWoffset);
					for(int i = 0; i < 5; i++){
						ImgInfoMDK.put(RealNum+i,newInfo.getJSONObject(i));
						Log.w("terra","Start MDK "+(RealNum+i));
						DownloadImgFromUrl(newInfo.getJSONObject(i).getString("url"),RealNum+i);
					}
					RealNum=RealNum+5;
					NEWoffset=ImgInfoMDK.getJSONObject(RealNum-1).getInt("offset")+1;
					newInfo=GetImgUrlMDK5(NEWoffset);
					for(int i = 0; i < 5; i++){
						ImgInfoMDK.put(RealNum+i,newInfo.getJSONObject(i));
						Log.w("terra","Start MDK "+(RealNum+i));
						DownloadImgFromUrl(newInfo.getJSONObject(i).getString("url"),RealNum+i);
					}
				} catch (JSONException e) {
		          NumSize=NumSize-10;
		          return false;
		         }
			}else if(SetGroup==2){
				int NEWoffset;
				JSONArray newInfo;
				int RealNum=num;
				try {
					NEWoffset=0;
					if(RealNum!=0) NEWoffset=ImgInfoORLY.getJSONObject(RealNum-1).getInt("offset")+1;
					newInfo=GetImgUrlORLY5(NEWoffset);
					for(int i = 0; i < 5; i++){
						ImgInfoORLY.put(RealNum+i,newInfo.getJSONObject(i));
						Log.w("terra","Start ORLY "+(RealNum+i));
						DownloadImgFromUrl(newInfo.getJSONObject(i).getString("url"),RealNum+i);
					}
					RealNum=RealNum+5;
					NEWoffset=ImgInfoORLY.getJSONObject(RealNum-1).getInt("offset")+1;
					newInfo=GetImgUrlORLY5(NEWoffset);
					for(int i = 0; i < 5; i++){
						ImgInfoORLY.put(RealNum+i,newInfo.getJSONObject(i));
						Log.w("terra","Start ORLY "+(RealNum+i));
						DownloadImgFromUrl(newInfo.getJSONObject(i).getString("url"),RealNum+i);
					}
					
				} catch (JSONException e) {
		          NumSize=NumSize-10;
		          return false;
		        }
			}else{
				NumSize=NumSize-10;
				return false;
			}
		}else{
			NumSize=NumSize-10;
			return false;
		}
		return true;
	}
	/**
	 * Saves the image at surl as num.jpg in cacheDir and returns true when that file is in place.
	 * A separate preference file maps each num to the URL last assigned to it, so a position whose
	 * recorded URL and file both match is not downloaded again.
	 */
	public boolean DownloadImgFromUrl(String surl,int num) {
        // This is the same path as the output file opened below, so the existence check and the
        // delete on failure refer to the file being written.
        File cacheFile = new File(cacheDir, String.valueOf(num) + ".jpg");
        SharedPreferences pref = ctx.getSharedPreferences("MDKpreferencesFiles", Context.MODE_PRIVATE);
        // Both conditions must hold, so a recorded URL whose file is missing is fetched again.
        if (pref.getString(""+num,"").equals(surl) && cacheFile.exists())
        	{
        	  Log.w("terra","Image "+num+" OK");
        	  return true;
            }
        else{
        	// The new URL is recorded with a synchronous commit before the download starts.
        	SharedPreferences.Editor editor = pref.edit();
	          editor.putString(""+num,surl);
	          editor.commit();}
        if (CheckInternet(ctx)) {
        InputStream inputStream = null;
        OutputStream output = null;
        try {
        	
            URL url = new URL(surl);
            inputStream = url.openStream();
            output = new FileOutputStream(new File(cacheDir, String.valueOf(num) + ".jpg"));
            // Copies in 256-byte chunks until read returns -1, overwriting any older file for this
            // num.
            byte[] buffer = new byte[256];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) >= 0)
                output.write(buffer, 0, bytesRead);
            output.close();
            inputStream.close();
            Log.w("terra","Stop "+num);
            return true;

        } catch (Exception ex) {
        	// The streams are closed and the file, partly written or an older image, is deleted,
        	// so that the recorded URL finds no file.
        	try {
        		if (output != null) output.close();
        		if (inputStream != null) inputStream.close();
        	} catch (Exception e) {}
        	cacheFile.delete();
        	return false;
          }
        }
        else return false;
    }
	/**
	 * Number of positions claimed by StartUrls and Download10, including a block that is still
	 * loading.
	 */
	public int GetNumSize(){
		return NumSize;
	}
	/**
	 * Reads up to 10 posts from the given offset and keeps the first 5 photos in a new array, which
	 * holds fewer when the posts have fewer photos or on a request or parse error (only logged).
	 * Returns null when offline.
	 */
	public JSONArray GetImgUrlMDK5(int offset){
		JSONArray resArr;
		if(CheckInternet(ctx)){
			resArr=new JSONArray();
		try {
			HttpClient httpclient = new DefaultHttpClient();
			// count=10 asks for ten posts from offset. Each kept entry stores offset+i, which
			// Download10 reads back to start the next batch right after it.
			String murl=SERVER+"wall.get?access_token="+pref.getString("token", "")+"&owner_id="+Group_1+"&offset="+offset+"&count=10";
			HttpGet httpGetRequest = new HttpGet(murl);
			HttpResponse response = httpclient.execute(httpGetRequest);
			HttpEntity entity = response.getEntity();
		    BufferedReader r = new BufferedReader(new InputStreamReader(entity.getContent(), "utf8"));
		    String line=r.readLine();
		    JSONObject jObject = new JSONObject(line);
		    int kolvo=0;
		    // Reads response entries 1 to 10, skipping element 0. A short response throws on
		    // getJSONObject, which ends the loop and keeps the photos found so far.
		    for(int i =0; i < 10; i++){
		    	JSONObject res= new JSONObject(); 
		    	JSONObject js=jObject.getJSONArray("response").getJSONObject(i+1);
		    	res.put("id", js.getInt("id"));
				res.put("owner_id", Group_1);
				res.put("offset", offset+i);
				res.put("likes",js.getJSONObject("likes").getInt("count"));
				res.put("num_comments", js.getJSONObject("comments").getInt("count"));
				res.put("user_likes",js.getJSONObject("likes").getInt("user_likes"));
		    	try{
		        JSONObject attachment=js.getJSONObject("attachment");
		        if(attachment.getString("type").equals("photo")){
		        	JSONObject photo=attachment.getJSONObject("photo");
		        	res.put("url", photo.getString("src_big"));
					res.put("type", "M");
					resArr.put(kolvo,res);
		        	kolvo++;
		        	// Stopping at the fifth photo leaves later posts unread, so the next batch,
		        	// built from this entry's offset, starts right after it.
		        	if(kolvo==5){
		        		break;
		        	}
		        }
		        }catch(Exception e){}
		    }
		     }
		catch(Exception e)
		{ Log.e("terra","Error GetImgUrlMDK5 "+e);}
		}else {
			resArr=null;
		}
		return resArr;
	}
	/**
	 * Works like GetImgUrlMDK5 but for Group_2, marking entries with type O. It returns up to five
	 * photo entries from ten posts starting at offset, fewer on error, and null when offline.
	 */
	public JSONArray GetImgUrlORLY5(int offset){
		JSONArray resArr;
		if(CheckInternet(ctx)){
			resArr=new JSONArray();
		try {
			
			HttpClient httpclient = new DefaultHttpClient();
			String murl=SERVER+"wall.get?access_token="+pref.getString("token", "")+"&owner_id="+Group_2+"&offset="+offset+"&count=10";
			HttpGet httpGetRequest = new HttpGet(murl);
			HttpResponse response = httpclient.execute(httpGetRequest);
			HttpEntity entity = response.getEntity();
		    BufferedReader r = new BufferedReader(new InputStreamReader(entity.getContent(), "utf8"));
		    String line=r.readLine();
		    JSONObject jObject = new JSONObject(line);
		    int kolvo=0;
		    for(int i =0; i < 10; i++){
		    	JSONObject res= new JSONObject(); 
		    	JSONObject js=jObject.getJSONArray("response").getJSONObject(i+1);
		    	res.put("id", js.getInt("id"));
				res.put("owner_id", Group_2);
				res.put("offset", offset+i);
				res.put("likes",js.getJSONObject("likes").getInt("count"));
				res.put("num_comments", js.getJSONObject("comments").getInt("count"));
				res.put("user_likes",js.getJSONObject("likes").getInt("user_likes"));
		    	try{
		        JSONObject attachment=js.getJSONObject("attachment");
		        if(attachment.getString("type").equals("photo")){
		        	JSONObject photo=attachment.getJSONObject("photo");
		        	res.put("url", photo.getString("src_big"));
					res.put("type", "O");
					resArr.put(kolvo,res);
			        kolvo++;
		        	if(kolvo==5){
		        		break;
		        	}
		        }
		        }catch(Exception e){}
		    }
		     }
		catch(Exception e)
		{   Log.e("terra","Error GetImgUrlORLY5 "+e);}}
		else {
			resArr=null;
		}
		return resArr;
	}
	/**
	 * Returns true only when a non-empty stored token gets a reply whose JSON has a response key.
	 * An empty token returns false without a request. No connectivity check is made, so being
	 * offline shows up as a failed request, and that, like any parse error, gives false.
	 */
	public Boolean CheckToken(){
		Boolean res=false;
		try {
			if (pref.getString("token","").length()==0) return false;
			HttpClient httpclient = new DefaultHttpClient();
			String murl=SERVER+"isAppUser?access_token="+pref.getString("token", "");
			HttpGet httpGetRequest = new HttpGet(murl);
			HttpResponse response = httpclient.execute(httpGetRequest);
		    HttpEntity entity = response.getEntity();
		    BufferedReader r = new BufferedReader(new InputStreamReader(entity.getContent(), "utf8"));
		    String line=r.readLine();
		    Log.i("terra","IN LINE : "+ line);
		    JSONObject jObject = new JSONObject(line);
		    // An error reply without a response key makes get throw, and the catch turns that into
		    // false.
		    res=jObject.get("response")!=null;
		} catch (Exception e) {
			res=false;
		}	
		return res;
	}
}
