package cn.evledex.cloudpocket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.evledex.cloudpocket.R;
import cn.evledex.cloudpocket.TestApp;
import cn.evledex.cloudpocket.util.AccountPrefs;

@RunWith(RobolectricTestRunner.class)
public class StartAndGuideTest {

	@Before
	public void setUp() {
		TestApp.clearSavedState();
	}

	@Test
	public void firstLaunchShowsGuideAfterOneSecondThenLoginAfterwards() {
		LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(shadowOf(launch).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(launch.isFinishing());
		assertEquals(GuideActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

		AccountPrefs.setFirstLaunch(false);
		launch = Robolectric.setupActivity(LaunchActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(LoginActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

		ActivityController<LaunchActivity> left = Robolectric.buildActivity(LaunchActivity.class).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	@Test
	public void guideDotsFollowPagesAndLoginClearsFirstLaunch() {
		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		ViewPager pager = guide.findViewById(R.id.guide);
		LinearLayout dots = guide.findViewById(R.id.guide_dot_lly);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isSelected());
		TextView title = pager.getChildAt(0).findViewById(R.id.guide_title1);
		assertEquals(guide.getString(R.string.guide1_title1), title.getText().toString());

		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dots.getChildAt(0).isSelected());
		assertTrue(dots.getChildAt(2).isSelected());

		guide.findViewById(R.id.guide_login).performClick();
		assertFalse(AccountPrefs.isFirstLaunch());
		assertTrue(guide.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}
}
