/*
 * Walks a MediaController's view tree recursively and tints every SeekBar it finds, the progress
 * track with colorPrimaryDark and the thumb with colorAccent.
 */
package com.pelnoro.shared.objects;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;

public class MediaControllerEx
{
	public static void styleMediaController(View v, int colorPrimaryDark, int colorAccent)
	{
		// Only MediaController and LinearLayout children are descended into, so a SeekBar inside
		// any other container type is left as it is.
		if (v instanceof MediaController)
		{
			for (int i = 0; i < ((MediaController) v).getChildCount(); i++)
			{
				styleMediaController(((MediaController) v).getChildAt(i), colorPrimaryDark, colorAccent);
			}
		} else if (v instanceof LinearLayout)
		{
			for (int i = 0; i < ((LinearLayout) v).getChildCount(); i++)
			{
				styleMediaController(((LinearLayout) v).getChildAt(i), colorPrimaryDark, colorAccent);
			}
		} else if (v instanceof SeekBar)
		{
			SeekBar s = ((SeekBar) v);
			// mutate gives this view its own drawable state, so the tint does not spread to other
			// views that share the same drawable.
			s.getProgressDrawable().mutate().setColorFilter(colorPrimaryDark, PorterDuff.Mode.SRC_IN);
			s.getThumb().mutate().setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
		}
	}
}
