/*
 * Runs the first-launch walkthrough. A ViewPager shows four pages, each an image with two titles
 * picked by page index, and a row of dot views marks the current page. Page changes call
 * selectDot, which moves the selected state from the old dot to the new one. The login button
 * clears the first-launch flag in AccountPrefs, opens LoginActivity and finishes, so
 * LaunchActivity routes straight to login on later launches.
 */
package cn.evledex.cloudpocket.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evledex.cloudpocket.R;
import cn.evledex.cloudpocket.util.AccountPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements View.OnClickListener {

	private Button loginButton;
	private LinearLayout dotContainer;
	/**
	 * -1 means no dot is selected yet; otherwise it is the index of the dot child currently marked
	 * selected.
	 */
	private int selectedDot = -1;
	private ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide);

		pager = findViewById(R.id.guide);

		// Order matters: entry i is the image for page i, whose titles getTitle1 and getTitle2
		// pick by the same index, and the list size sets the page count.
		List<Integer> images = new ArrayList<Integer>(3);
		images.add(R.drawable.guide_img1);
		images.add(R.drawable.guide_img2);
		images.add(R.drawable.guide_img3);
		images.add(R.drawable.guide_img4);
		// The activity is passed both as context and as click listener; the adapter holds the
		// context only weakly.
		pager.setAdapter(new GuidePagerAdapter(images, this, this));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int state) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});

		loginButton = findViewById(R.id.guide_login);
		dotContainer = findViewById(R.id.guide_dot_lly);
		
		loginButton.setOnClickListener(this);
		
		// The page listener fires only on changes, so page 0's dot is marked here, after
		// dotContainer is found, since selectDot does nothing while it is null.
		selectDot(0);
	}
	
	/**
	 * Needs dotContainer to hold a child at index and at selectedDot; e.g. moving from page 1 to
	 * page 2 deselects child 1 and selects child 2.
	 */
	private void selectDot(int index) {
		if (dotContainer != null) {
			if (selectedDot != -1) {
				dotContainer.getChildAt(selectedDot).setSelected(false);
			}
			dotContainer.getChildAt(index).setSelected(true);
			selectedDot = index;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_login:
			// Cleared before leaving so later launches skip this guide.
			AccountPrefs.setFirstLaunch(false);
			Intent intent = new Intent(this, LoginActivity.class);
			GuideActivity.this.startActivity(intent);
			GuideActivity.this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Static and holding the context through a WeakReference, so the adapter itself keeps no
	 * strong reference to the activity.
	 */
	static class GuidePagerAdapter extends PagerAdapter {
		
		private View.OnClickListener clickListener;
		private WeakReference<Context> contextRef;
		private List<Integer> images;
		
		public GuidePagerAdapter(List<Integer> images, Context ctx, View.OnClickListener listener) {
			this.images = images;
			contextRef = new WeakReference<Context>(ctx);
			clickListener = listener;
		}

		@Override
		public int getCount() {
			return images == null ? 0 : images.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so an identity check
			// is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The key object is the page view, so it is removed from the pager directly.
			container.removeView((View)object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Context ctx = contextRef.get();
			// If the context has been collected, the container itself is returned and nothing is
			// added.
			View content = container;
			if (ctx != null) {
				// Inflated without a parent; full-size layout params are supplied when it is added
				// below.
				content = LayoutInflater.from(ctx).inflate(R.layout.activitiy_guide_content, null);
				ImageView imgView = content.findViewById(R.id.guide_img);
				imgView.setImageResource(images.get(position));
				
				// 标题
				TextView titleText1 = content.findViewById(R.id.guide_title1);
				titleText1.setText(getTitle1(ctx, position));
				TextView titleText2 = content.findViewById(R.id.guide_title2);
				titleText2.setText(getTitle2(ctx, position));
				
				container.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			return content;
		}
		
		private String getTitle1(Context ctx, int pos) {
			// Positions 0 to 3 match the four entries of the images list, since position ranges
			// over getCount.
			int strId = 0;
			switch (pos) {
			case 0:
				strId = R.string.guide1_title1;
				break;
			case 1:
				strId = R.string.guide2_title1;
				break;
			case 2:
				strId = R.string.guide3_title1;
				break;
			case 3:
				strId = R.string.guide4_title1;
				break;
			}
			return ctx.getString(strId);
		}
		private String getTitle2(Context ctx, int pos) {
			int strId = 0;
			switch (pos) {
			case 0:
				strId = R.string.guide1_title2;
				break;
			case 1:
				strId = R.string.guide2_title2;
				break;
			case 2:
				strId = R.string.guide3_title2;
				break;
			case 3:
				strId = R.string.guide4_title2;
				break;
			}
			return ctx.getString(strId);
		}
	}
}
