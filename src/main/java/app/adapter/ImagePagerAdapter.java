/*
 * Feeds a ViewPager from a cursor, one page per row. instantiateItem moves the shared cursor to
 * the page's row, reads column 10 as a uri string and column 11 as a type, and builds a page that
 * shows either a cached or freshly decoded bitmap with PhotoView zoom, or a placeholder.
 * destroyItem and isViewFromObject work on the page view itself, which instantiateItem returns as
 * its key.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import app.model2.PTTRepository2;
import app.util2.MediaUtil;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.ChatImageActivity;
import com.lorletra.propttsdk.utils.DLog;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePagerAdapter extends PagerAdapter {
	private final String tag = getClass().getSimpleName();
	private Context context;
	private LayoutInflater inflater;
	private Cursor cursor;
	/**
	 * Used here only for its picture cache lookup.
	 */
	private PTTRepository2 settings;
	private View.OnClickListener clickListener;

	public ImagePagerAdapter(Context context, Cursor cursor) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.cursor = cursor;
		this.settings = PTTRepository2.initInstance(context);
	}

	/**
	 * Reassigned on each instantiateItem call, so it refers to the most recently built page, not
	 * necessarily the visible one.
	 */
	ImageView imageView;

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		cursor.moveToPosition(position);

		String uriString = cursor.getString(10);
		int type = cursor.getInt(11);

		DLog.log(tag, " uriString : " + uriString
				+ " cursor positon : " + cursor.getPosition());

		View pagerView = inflater.inflate(R.layout.custom_pager_image, null);
		imageView = (ImageView)pagerView.findViewById(R.id.big_image);

		Bitmap image = settings.getCachedPicture(uriString, false);
		// 이미지가 아닌경우
		if (type != 1) {
			imageView.setImageResource(R.drawable.chat_default_image);
		} else {
			// 캐시된 이미지가 없다면 Uri에서 직접 decode함
			if (image == null) {
				try {
					// Any exception while decoding falls back to the placeholder image.
					Bitmap photo = MediaUtil.decodeBitmapWithOrientation(uriString);
					imageView.setImageBitmap(photo);
				} catch (Exception e) {
					imageView.setImageResource(R.drawable.chat_default_image);
				}
			} else {
				imageView.setImageBitmap(image);
			}

			// Tapping the image toggles info on the host, which must be a ChatImageActivity for
			// the cast.
			PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
			attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					((ChatImageActivity) context).toggleInfoVisibility();
				}
			});

		}

		// viewpager에 추가 후 리턴.
		container.addView(pagerView);

		pagerView.setOnClickListener(clickListener);

		return pagerView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
