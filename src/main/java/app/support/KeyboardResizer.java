package app.support;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Utility to force the activity view to shrink when the keyboard appears.  Call the install method in the activity's
 * onCreate.
 */
public class KeyboardResizer
{
    private View contentView;
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams contentParams;

    private KeyboardResizer(Activity activity)
    {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // setContentView must run before install; otherwise there is no child and this throws.
        this.contentView = content.getChildAt(0);

        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                onLayoutChanged();
            }
        });

        this.contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * The call that installs this listener.  Perform this in the activity's onCreate method.
     * @param activity Activity whose content can resize based on whether the keyboard is active.
     */
    public static void install(Activity activity)
    {
        // No reference is kept. The instance stays alive through the layout listener it registers.
        new KeyboardResizer(activity);
    }

    private int getVisibleHeight()
    {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // The visible height excludes the keyboard and system bars.
        return r.bottom - r.top;
    }

    private void onLayoutChanged()
    {
        int visibleHeight = getVisibleHeight();
        if (visibleHeight == lastVisibleHeight) {
            return;
        }

        int rootHeight = contentView.getRootView().getHeight();
        int heightDifference = rootHeight - visibleHeight;
        // A gap larger than a quarter of the root height is taken to be the keyboard. With a root
        // of 2000, a visible height of 1200 sets the height to 1200; a visible height of 1900
        // keeps 2000.
        if (heightDifference > (rootHeight / 4)) {
            contentParams.height = rootHeight - heightDifference;
        } else {
            contentParams.height = rootHeight;
        }
        contentView.requestLayout();
        // Starts at 0, so the first layout always resizes. Later callbacks with the same height
        // return early.
        lastVisibleHeight = visibleHeight;
    }
}
