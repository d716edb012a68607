/*
 * Makes a TextView that always reports itself as focused and ignores focus-loss events. Behaviour
 * that TextView ties to focus, such as marquee scrolling, then keeps running even when another
 * view or window has focus.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView
		extends TextView
{
	// ------------------------------------------------------------------
	// CONSTRUCTORS
	// ------------------------------------------------------------------
	
    public ScrollingTextView(Context context)
    {
        super(context);
    }
 
    public ScrollingTextView(Context context,
							 AttributeSet attrs)
    {
        super(context, attrs);
    }
 
    public ScrollingTextView(Context context,
							 AttributeSet attrs,
							 int defStyle)
    {
        super(context, attrs, defStyle);
    }
	
	// ------------------------------------------------------------------
	// OVERRIDES OF METHODS OF TextView
	// ------------------------------------------------------------------

    @Override
    public boolean isFocused()
    {
        // Always true, whatever the real focus state, so focus-dependent drawing never stops.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused,
								  int direction,
								  Rect previouslyFocusedRect)
    {
        // Loss of focus is swallowed, so the superclass never sees it and never stops focus-driven
        // behaviour.
        if (focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
 
    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        if (focused)
        {
            super.onWindowFocusChanged(focused);
        }
    }

}
