/*
 * Runs a single-screen tower-stacking game with a starry backdrop, banner and interstitial ads,
 * and a best score kept in shared preferences. The play button calls newGame, which lays a base
 * block and starts the first sliding block. A tap cancels the sliding block's animation, and its
 * end listener passes the block to checkGameState. That either trims the block with
 * dropSplinterFrom and adds the next one, or ends the game through dropBlock. The list of blocks
 * is shared by all these steps and is null whenever no game is running.
 */
package com.pridero.skytower;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends AppCompatActivity
{
    TextView titleTextView;
    /**
     * Screen size in pixels, read once in onCreate; it sets the slide range, the fall target, the
     * scroll threshold and where stars can appear.
     */
    Point displaySize;
    RelativeLayout mainLayout;
    /**
     * Tower from bottom to top, so the last entry is the block in motion and the one before it is
     * its support. Null before the first game and after a loss.
     */
    ArrayList<Block> blocks;
    Button playButton;
    /**
     * Counts placed blocks, including the base block, so a fresh game starts at 1.
     */
    Integer score;
    TextView finalScoreTextView;
    Integer bestScore;
    SharedPreferences sharedPreferences;
    ImageButton shareButton;
    private InterstitialAd interstitialAd;
    ImageButton rateButton;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Hides the status bar so the layout fills the whole display measured just below.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);

        mainLayout = findViewById(R.id.activity_main);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        // Load the banner ad.
        adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_id));
        // Each time the interstitial closes, a new one is requested, so one can be ready for the
        // next game over.
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                super.onAdClosed();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // The file is named after the package.
        sharedPreferences = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Defaults to 0 on first launch, so any positive score beats it.
        bestScore = sharedPreferences.getInt("best_score", 0);

        titleTextView = findViewById(R.id.text_view_title);
        titleTextView.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.font_name)));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80);

        finalScoreTextView = findViewById(R.id.text_view_final_score);
        finalScoreTextView.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.font_name)));
        finalScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        finalScoreTextView.setText(String.format(Locale.getDefault(), "Best score is %d", bestScore));

        playButton = findViewById(R.id.button_play);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                newGame();
            }
        });

        shareButton = findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shares plain text made of the app name and a store link built from the package
                // name.
                startActivity(
                        new Intent().setAction(Intent.ACTION_SEND)
                                .putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " market://details?id=" + getPackageName())
                                .setType("text/plain"));
            }
        });

        rateButton = findViewById(R.id.button_rate);
        rateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    startActivity(
                            new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=" + getPackageName())));
                }
                catch (ActivityNotFoundException e)
                {
                    // No store app: the store's web page opens instead.
                    startActivity(
                            new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        // Twenty stars are kept running: each star is replaced by a new one when its fade ends, so
        // the count stays at 20.
        for (int index = 0; index < 20; index++)
            mainLayout.addView(new Star(this));
    }

    /**
     * Hides the menu widgets, starts a fresh list with a 100 dp square base block, then hands over
     * to addNewBlock for the first moving block.
     */
    void newGame()
    {
        playButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        rateButton.setVisibility(View.INVISIBLE);
        finalScoreTextView.setVisibility(View.INVISIBLE);
        blocks = new ArrayList<>();
        Block block = new Block(getApplicationContext(), displaySize);
        block.setLayoutParams(new RelativeLayout.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics())));
        // Centres the base block horizontally. For example, a 1080 px wide screen and a 300 px
        // block give x = 540 - 150 = 390.
        block.setX(displaySize.x / 2 - (block.getLayoutParams().width / 2));
        block.setY(displaySize.y - block.getLayoutParams().height);
        block.setBackgroundColor(randomColor());
        mainLayout.addView(block);
        blocks.add(block);
        // The list holds only the base block here, so the score starts at 1.
        score = blocks.size();
        titleTextView.setText(String.format(Locale.getDefault(), "%d", score));
        addNewBlock();
    }

    /**
     * Picks one entry at random from the colors resource array. The array is recycled before
     * returning, and 0 is the fallback if the entry cannot be read as a colour.
     */
    int randomColor()
    {
        TypedArray colors = getResources().obtainTypedArray(R.array.colors);
        int result = colors.getColor(new Random().nextInt(colors.length()), 0);
        colors.recycle();
        return result;
    }

    /**
     * Puts a 30 dp tall block directly on top of the current top block, at the left edge and with
     * that block's width. Its slide animation then starts, and checkGameState runs when the slide
     * finishes or is cancelled.
     */
    void addNewBlock()
    {
        final Block block = new Block(getApplicationContext(), displaySize);
        // The width comes from the block below, so each trim narrows every block placed after it.
        block.setLayoutParams(new RelativeLayout.LayoutParams(
                getLastBlock().getLayoutParams().width,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics())));
        block.setX(0);
        block.setY(getLastBlock().getY() - block.getLayoutParams().height);
        block.setBackgroundColor(randomColor());
        mainLayout.addView(block);
        blocks.add(block);
        block.setupAnimatorSet();
        // An AnimatorSet calls onAnimationEnd after cancel as well as after a natural finish, so
        // both a tap and a missed tap reach checkGameState.
        block.animatorSet.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                checkGameState(block);
            }
        });
        block.animatorSet.start();
    }

    /**
     * A press only counts while the top block is still sliding, so extra taps during scrolling or
     * splinter falls do nothing. Every touch is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (blocks != null)
        {
            if (getLastBlock().animatorSet.isRunning() && event.getAction() == MotionEvent.ACTION_DOWN)
                getLastBlock().animatorSet.cancel();
        }
        return true;
    }

    /**
     * Assumes blocks is non-null and non-empty.
     */
    Block getLastBlock()
    {
        return blocks.get(blocks.size() - 1);
    }

    /**
     * Cuts the part of the block that hangs past the block below it and turns that part into a
     * falling splinter, then adds the next block.
     */
    void dropSplinterFrom(final Block block)
    {
        final View splinter = new View(getApplicationContext());
        splinter.setBackground(block.getBackground());

        // Left overhang. For example, with the support at x=100 and the block at x=60, a 40 px
        // splinter is made at x=60. The block is narrowed by 40 and moved to x=100.
        if (block.getX() < blocks.get(blocks.size() - 2).getX())
        {
            splinter.setLayoutParams(new RelativeLayout.LayoutParams((int)
                    (blocks.get(blocks.size() - 2).getX() - block.getX()),
                    block.getHeight()));
            splinter.setX(block.getX());
            splinter.setY(block.getY());

            block.setLayoutParams(new RelativeLayout.LayoutParams(
                    block.getWidth() - splinter.getLayoutParams().width,
                    block.getHeight()));
            block.setX(block.getX() + splinter.getLayoutParams().width);
        }

        // Right overhang. For example, with the support spanning 100 to 400 and the block spanning
        // 150 to 450, a 50 px splinter is placed at x=400 and the block is narrowed by 50.
        if ((block.getX() + block.getWidth()) > (blocks.get(blocks.size() - 2).getX() + blocks.get(blocks.size() - 2).getWidth()))
        {
            splinter.setLayoutParams(new RelativeLayout.LayoutParams((int)
                    ((block.getX() + block.getWidth()) - (blocks.get(blocks.size() - 2).getX() + blocks.get(blocks.size() - 2).getWidth())),
                    block.getHeight()));
            splinter.setX(block.getX() + block.getWidth() - splinter.getLayoutParams().width);
            splinter.setY(block.getY());

            block.setLayoutParams(new RelativeLayout.LayoutParams(
                    block.getWidth() - splinter.getLayoutParams().width,
                    block.getHeight()));
        }

        // Whenever a part was cut off, a splinter is shown falling and is removed from the layout
        // when its fall ends.
        if (splinter.getLayoutParams() != null)
        {
            mainLayout.addView(splinter);
            ObjectAnimator fall = ObjectAnimator.ofFloat(splinter, "y", displaySize.y);
            fall.setDuration(500);
            fall.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mainLayout.removeView(splinter);
                }
            });
            fall.start();
        }

        addNewBlock();
    }

    /**
     * Decides the outcome for a block that has just stopped, comparing it with the block at size()
     * - 2, which is the block under it.
     */
    void checkGameState(final Block block)
    {
        // Loss cases: the block is back at x=0 (the slide ran out with no tap), stopped exactly at
        // the right turning point, or lies wholly to the left or right of its support.
        if (block.getX() == 0 || block.getX() == displaySize.x - block.getLayoutParams().width
                || (block.getX() + block.getLayoutParams().width) < blocks.get(blocks.size() - 2).getX()
                || block.getX() > (blocks.get(blocks.size() - 2).getX() + blocks.get(blocks.size() - 2).getWidth()))
            dropBlock(block);
        else
        {
            // Stopped within 10 px of the block below: congratulate and keep the block whole.
            final boolean near = block.getX() < blocks.get(blocks.size() - 2).getX() && block.getX() > blocks.get(blocks.size() - 2).getX() - 10
                    || block.getX() > blocks.get(blocks.size() - 2).getX() && block.getX() < blocks.get(blocks.size() - 2).getX() + 10;
            if (near)
            {
                TypedArray gratters = getResources().obtainTypedArray(R.array.gratters);
                Toast.makeText(MainActivity.this, gratters.getString(new Random().nextInt(gratters.length())), Toast.LENGTH_SHORT).show();
                gratters.recycle();
            }
            // Pre-increment, so the shown score already counts the block just placed.
            titleTextView.setText(String.format(Locale.getDefault(), "%d", ++score));
            // Once the new block is in the upper half of the screen, every block moves down 100 dp
            // before trimming or the next block, keeping the top of the tower in view. The moves
            // run one after another, 100 ms each, so the total time grows with the tower's height.
            if (block.getY() <= displaySize.y / 2)
            {
                // The list includes the base block, so the whole tower moves down, one block at a
                // time.
                AnimatorSet animations = new AnimatorSet();
                List<Animator> blockAnimations = new ArrayList<>();
                for (Block b : blocks)
                    blockAnimations.add(ObjectAnimator.ofFloat(b, "y", b.getY() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics())));
                animations.playSequentially(blockAnimations);
                animations.setDuration(100);
                animations.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // The next step waits until the scroll ends, so trimming and the new block
                        // use the moved positions.
                        if (near)
                            addNewBlock();
                        else dropSplinterFrom(block);
                    }
                });
                animations.start();
            }
            else if (near)
                addNewBlock();
            else dropSplinterFrom(block);
        }
    }

    /**
     * Ends the game: the missed block falls off screen, and when the fall ends the menu returns
     * with the score result and an ad if one has loaded.
     */
    void dropBlock(final Block block)
    {
        // Every block except the falling one is removed. blocks becomes null, so onTouchEvent
        // ignores taps until newGame builds a new list.
        for (Block b : blocks)
        {
            if (block != b)
                mainLayout.removeView(b);
        }
        blocks = null;
        // ObjectAnimator with a single value starts from the view's current y, so the block falls
        // from where it stopped to the bottom of the screen.
        ObjectAnimator fall = ObjectAnimator.ofFloat(block, "y", displaySize.y);
        fall.setDuration(500);
        fall.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                mainLayout.removeView(block);
                titleTextView.setText(R.string.app_name);
                playButton.setVisibility(View.VISIBLE);
                // A strict comparison, so equalling the best score does not count as a new best or
                // rewrite the stored value.
                if (bestScore < score)
                {
                    bestScore = score;
                    sharedPreferences.edit().putInt("best_score", bestScore).apply();
                    finalScoreTextView.setText(String.format(Locale.getDefault(), "Congratulations! You scored %d. This is new best score.", bestScore));
                }
                else
                    finalScoreTextView.setText(String.format(Locale.getDefault(), "Your score is %d. Best score is %d", score, bestScore));
                finalScoreTextView.setVisibility(View.VISIBLE);
                rateButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                // If no interstitial has loaded yet, none is shown this time.
                if (interstitialAd.isLoaded())
                    interstitialAd.show();
            }
        });
        fall.start();
    }

    /**
     * A tower piece whose own AnimatorSet slides it across the screen.
     */
    class Block extends View
    {
        AnimatorSet animatorSet;

        public Block(Context context, Point size)
        {
            super(context);
        }

        /**
         * Must run after layout params are set, because the right-hand target is the screen width
         * minus this block's width.
         */
        public void setupAnimatorSet()
        {
            animatorSet = new AnimatorSet();
            // Both legs start from the current x, first out to the right edge and then back to 0.
            animatorSet.playSequentially(
                    ObjectAnimator.ofFloat(this, "x", displaySize.x - getLayoutParams().width),
                    ObjectAnimator.ofFloat(this, "x", 0));
            // On an AnimatorSet this sets each child's duration, so each leg takes 5 seconds and a
            // full slide takes 10.
            animatorSet.setDuration(5000);
        }
    }

    /**
     * A background dot that fades out over a random time and then puts a fresh Star in its place.
     */
    class Star extends View
    {
        AnimatorSet animatorSet;

        public Star(Context context)
        {
            super(context);

            // nextInt(20) gives sizes from 0 to 19 px. Size 0 gives an invisible star that still
            // cycles.
            int size = new Random().nextInt(20);
            setLayoutParams(new RelativeLayout.LayoutParams(size, size));

            // Position is any pixel on the screen, so part of a star can lie past the right or
            // bottom edge.
            setX(new Random().nextInt(displaySize.x));
            setY(new Random().nextInt(displaySize.y));
            setBackground(ContextCompat.getDrawable(context, R.drawable.drawable_star));

            setAlpha(1.0f);

            animatorSet = new AnimatorSet();
            animatorSet.playTogether(ObjectAnimator.ofFloat(this, "alpha", 0));
            // The fade takes from 0 to 2999 ms, so stars are replaced at uneven times.
            animatorSet.setDuration(new Random().nextInt(3000));
            animatorSet.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mainLayout.removeView(Star.this);
                    // The replacement is built and started inside the end callback, so the cycle
                    // continues as long as the activity's layout stays alive.
                    mainLayout.addView(new Star(getApplicationContext()));
                }
            });
            animatorSet.start();
        }
    }
}
