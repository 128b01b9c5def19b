/*
 * Robolectric tests drive MainActivity through its title screen, a game of stacking blocks, game
 * over, the share and rate buttons and the star animation. Each test calls start first, which
 * stores the best score in shared preferences, pauses the choreographer and builds the activity;
 * then play, tap, stopAt and idle move the game forward. Time passes only through idle, in 16 ms
 * frames, so animations and delays finish only when a test idles long enough. Assertions read the
 * activity's fields and child views directly, and read the lines tagged "Ads" that the ad classes
 * log on each load and show.
 */
package com.pridero.skytower;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Set by start; every other helper reads it, so each test must call start before anything
     * else.
     */
    MainActivity activity;

    void start(int savedBestScore)
    {
        // commit writes synchronously, so the score is stored before the activity reads it during
        // setup.
        preferences().edit().putInt("best_score", savedBestScore).commit();
        // The stars animate forever, so frames run only as the test moves time.
        ShadowChoreographer.setPaused(true);
        // This frame delay equals the 16 ms step that idle takes, so each idle step runs one
        // frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // setup takes the activity through create, start and resume before the test touches it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    SharedPreferences preferences()
    {
        // Tests both seed and check the best score in this file; mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.pridero.skytower", 0);
    }

    View[] titleWidgets()
    {
        // These views are visible on the title screen and hidden while a game runs.
        return new View[] {activity.playButton, activity.shareButton, activity.rateButton, activity.finalScoreTextView};
    }

    void idle(int millis)
    {
        // The loop rounds up to whole frames: idle(100) runs 7 steps, which is 112 ms.
        for (int time = 0; time < millis; time += 16)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    void play()
    {
        activity.playButton.performClick();
        idle(16);
    }

    void tap()
    {
        // The event goes straight to the activity's onTouchEvent rather than through the view
        // tree; a bare ACTION_DOWN at (0, 0) is all a tap needs here.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Stops the sliding block at x, as a tap in the frame it reaches x does. */
    void stopAt(float x)
    {
        activity.getLastBlock().setX(x);
        tap();
        idle(16);
    }

    MainActivity.Block block(int index)
    {
        return activity.blocks.get(index);
    }

    int dp(int value)
    {
        // Converts dp to pixels for the display density, truncating to whole pixels so the result
        // can be compared with getWidth and getHeight.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    int count(Class<?> type)
    {
        int count = 0;
        // Compares the exact class, so subclasses such as Star or Block are not counted;
        // count(View.class) counts only plain View children, such as the piece cut off a block.
        for (int index = 0; index < activity.mainLayout.getChildCount(); index++)
            if (activity.mainLayout.getChildAt(index).getClass() == type)
                count++;
        return count;
    }

    List<String> adLogs()
    {
        // Keeps only the messages, in the order they were logged.
        return ShadowLog.getLogsForTag("Ads").stream().map(log -> log.msg).toList();
    }

    void assertTitleScreen(String finalScore)
    {
        assertEquals("Sky Tower", activity.titleTextView.getText().toString());
        assertEquals(finalScore, activity.finalScoreTextView.getText().toString());
        for (View view : titleWidgets())
            assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void launchShowsTitleScreenAndLoadsAds()
    {
        start(0);
        assertTitleScreen("Best score is 0");
        ShadowLegacyTypeface typeface = Shadow.extract(activity.titleTextView.getTypeface());
        assertEquals("fonts/DejaVuSans-Bold.ttf", typeface.getFontDescription().getFamilyName());
        assertEquals(20, count(MainActivity.Star.class));
        assertEquals(Arrays.asList("banner loaded", "interstitial ca-app-pub-0000000000000000/0000000000 loaded"), adLogs());
        // Before Play is pressed a tap starts nothing, so blocks stays null.
        tap();
        assertNull(activity.blocks);
    }

    @Test
    public void playPutsBaseBlockAndSlidesNextOnTop()
    {
        start(0);
        play();
        for (View view : titleWidgets())
            assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals("1", activity.titleTextView.getText().toString());
        assertEquals(dp(100), block(0).getWidth());
        assertEquals(dp(100), block(0).getHeight());
        // The base is centred horizontally with its bottom at the display bottom; with a 480 px
        // wide display and dp(100) of 100 px, x is (480 - 100) / 2 = 190.
        assertEquals((activity.displaySize.x - dp(100)) / 2, block(0).getX(), 0);
        assertEquals(activity.displaySize.y - dp(100), block(0).getY(), 0);
        assertEquals(dp(100), block(1).getWidth());
        assertEquals(dp(30), block(1).getHeight());
        assertEquals(block(0).getY() - dp(30), block(1).getY(), 0);
        // The next block starts at the left edge and has slid right after a second.
        assertTrue(block(1).getX() < 1);
        idle(1000);
        assertTrue(block(1).getX() > 10);
    }

    @Test
    public void partialStopsCutOverhangOnEitherSide()
    {
        start(0);
        play();
        float baseX = block(0).getX();
        // Stopping 30 px left of the base cuts the 30 px overhang: the block takes the base's x,
        // and both it and the next block are 30 px narrower. The cut piece stays in the layout for
        // under 600 ms.
        stopAt(baseX - 30);
        assertEquals("2", activity.titleTextView.getText().toString());
        assertEquals(baseX, block(1).getX(), 0);
        assertEquals(dp(100) - 30, block(1).getWidth());
        assertEquals(dp(100) - 30, block(2).getWidth());
        assertEquals(1, count(View.class));
        idle(600);
        assertEquals(0, count(View.class));

        // Block 1 sits at baseX and is dp(100) - 30 wide, so stopping at baseX + 40 leaves an
        // overlap of dp(100) - 30 - 40 = dp(100) - 70 starting at baseX + 40.
        stopAt(baseX + 40);
        assertEquals("3", activity.titleTextView.getText().toString());
        assertEquals(baseX + 40, block(2).getX(), 0);
        assertEquals(dp(100) - 70, block(2).getWidth());
        assertEquals(1, count(View.class));
        idle(600);
        assertEquals(0, count(View.class));
        assertEquals(dp(100) - 70, block(3).getWidth());
    }

    @Test
    public void nearStopCongratulatesAndKeepsWidth()
    {
        start(0);
        play();
        // An offset of 9 px counts as a near stop: a toast shows one of the R.array.gratters lines
        // and the width is kept.
        stopAt(block(0).getX() + 9);
        assertEquals("2", activity.titleTextView.getText().toString());
        String[] gratters = activity.getResources().getStringArray(R.array.gratters);
        assertTrue(Arrays.asList(gratters).contains(ShadowToast.getTextOfLatestToast()));
        assertEquals(dp(100), block(1).getWidth());
        assertEquals(dp(100), block(2).getWidth());
    }

    @Test
    public void stopInUpperHalfMovesTowerDownBeforeTrim()
    {
        start(0);
        play();
        // A trimmed stop, then a stop within 10 px, each with the stopped block in the upper half.
        for (int offset : new int[] {20, 5})
        {
            // Near stops of 5 px keep the full width and only grow the tower until the sliding
            // block is in the upper half.
            while (activity.getLastBlock().getY() > activity.displaySize.y / 2)
                stopAt(block(activity.blocks.size() - 2).getX() + 5);
            int last = activity.blocks.size() - 1;
            float[] ys = new float[last + 1];
            for (int index = 0; index <= last; index++)
                ys[index] = block(index).getY();
            // In the second round the block below is already dp(100) - 20 wide, so the 5 px near
            // stop keeps that width and the same width assertion holds.
            stopAt(block(last - 1).getX() + offset);
            assertEquals(last + 1, activity.blocks.size());
            // The wait grows with the tower, 100 ms per block plus 100 ms; with 6 blocks that is
            // 700 ms.
            idle(100 * (last + 1) + 100);
            for (int index = 0; index <= last; index++)
                assertEquals(ys[index] + dp(100), block(index).getY(), 0);
            assertEquals(dp(100) - 20, block(last).getWidth());
            assertEquals(block(last).getY() - dp(30), activity.getLastBlock().getY(), 0);
        }
    }

    @Test
    public void untappedBlockEndsGameWithNewBestAndInterstitial()
    {
        start(0);
        play();
        stopAt(block(0).getX() + 5);
        // The list is kept here because activity.blocks becomes null at game over.
        List<MainActivity.Block> blocks = activity.blocks;
        // Waits 10 s for the untapped block to end the game, then 600 ms for the game-over steps
        // to finish.
        idle(10000 + 600);
        assertNull(activity.blocks);
        assertNull(blocks.get(0).getParent());
        assertTitleScreen("Congratulations! You scored 2. This is new best score.");
        assertEquals(2, preferences().getInt("best_score", 0));
        List<String> logs = adLogs();
        // The first two log lines come from launch; after them there must be exactly the
        // interstitial being shown and then loaded again.
        assertEquals(Arrays.asList("interstitial ca-app-pub-0000000000000000/0000000000 shown",
                "interstitial ca-app-pub-0000000000000000/0000000000 loaded"), logs.subList(2, logs.size()));
        tap();
        assertNull(activity.blocks);
    }

    @Test
    public void blockBesideTheOneBelowEndsGameAndTieKeepsBest()
    {
        start(1);
        assertTitleScreen("Best score is 1");
        play();
        // Stopping 5 px past the base's right edge leaves no overlap and ends the game at score 1,
        // which ties the stored best, so the best stays 1 and the tie message shows.
        stopAt(block(0).getX() + dp(100) + 5);
        idle(600);
        assertTitleScreen("Your score is 1. Best score is 1");
        assertEquals(1, preferences().getInt("best_score", 0));
    }

    @Test
    public void shareSendsNameAndStoreLink()
    {
        start(0);
        activity.shareButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("Sky Tower market://details?id=com.pridero.skytower", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensStorePage()
    {
        start(0);
        activity.rateButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.pridero.skytower", intent.getDataString());

        // Without a store app the store's web page opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pridero.skytower"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        activity.rateButton.performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void fadedStarIsReplacedByNewStar()
    {
        start(0);
        // The last child right after launch must fade out and be removed within 3.1 s, while the
        // star count returns to 20.
        View first = activity.mainLayout.getChildAt(activity.mainLayout.getChildCount() - 1);
        idle(3100);
        assertNull(first.getParent());
        assertEquals(20, count(MainActivity.Star.class));
    }
}
