/*
 * A Button that, once startSpinning is called, waits six seconds and then plays the given
 * animation. While the animation plays it swaps its label and icon. startSpinning stores the
 * animation and starts a thread. That thread sleeps 6000 ms, then posts ElapsedRunnable to the
 * handler, which calls onDelayElapsed on the handler's thread. onAnimationStart and onAnimationEnd
 * then switch between the spinning icon with no text and the normal icon with the connect text.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.Button;

import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;

public class SyncNowButton extends Button
{
    private Animation spinAnimation = null;
    /**
     * Built with no Looper argument, so it binds to the thread that creates the button, and posted
     * work runs there.
     */
    Handler handler = new Handler();

    public SyncNowButton(Context context)
    {
        super(context);
    }

    public SyncNowButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SyncNowButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void startSpinning(Animation a)
    {
        // The animation is read only when the delay ends. If startSpinning is called twice within
        // six seconds, both pending threads start the second animation.
        spinAnimation = a;

        new Thread(new DelayedPostRunnable()).start();
    }

    /**
     * Runs on the handler's thread after the delay and starts the stored animation.
     */
    private void onDelayElapsed()
    {
        startAnimation(spinAnimation);
    }

    /*
     * Waits six seconds, then posts back to the handler's thread
     */
    class DelayedPostRunnable implements Runnable
    {
        public void run()
        {
            try
            {
                Thread.sleep(6000);

                handler.post(new ElapsedRunnable());
            }
            catch (InterruptedException e)
            {
                // An interrupt during the sleep is only logged, and the animation is never posted.
                Logger.logException(e);
            }
        }
    }

    class ElapsedRunnable implements Runnable
    {
        public void run()
        {
            onDelayElapsed();
        }
    }

    @Override
    protected void onAnimationStart()
    {
        super.onAnimationStart();
        setText("");
        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_btn_music_spinning, 0, 0);
    }

    @Override
    protected void onAnimationEnd()
    {
        super.onAnimationEnd();
        setText(R.string.connect);
        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_btn_music, 0, 0);
    }
}
