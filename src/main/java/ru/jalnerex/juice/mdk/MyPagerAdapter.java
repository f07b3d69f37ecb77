package ru.jalnerex.juice.mdk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

/**
 * Shows MainAct's item_image pages in order. setPage refills a page with a cached image, found
 * under its number in the same cache folder that MainAct and Net use.
 */
public class MyPagerAdapter extends PagerAdapter {
	private List<View> pages;
	private File cacheDir;

	MyPagerAdapter(Context context, List<View> pages){
		this.pages=pages;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) cacheDir = new File(Environment.getExternalStorageDirectory(), "MDKTempImages");
		else cacheDir=context.getCacheDir();
	}
	/**
	 * Puts image n.jpg into the given page. A missing file leaves the page as it is.
	 */
	public void setPage(int page, int n){
		File imgFile = new File(cacheDir, n+".jpg");
		if(imgFile.exists())
		{
			ImageView iv = (ImageView) pages.get(page).findViewById(R.id.item_iv);
			iv.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
		}
	}
	@Override
	public int getCount() {
		return pages.size();
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = pages.get(position);
		container.addView(v, 0);
		return v;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
