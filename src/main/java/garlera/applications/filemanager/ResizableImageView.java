/*
 * Sizes an image view to its drawable's aspect ratio, scaling from whichever offered dimension is
 * larger, or equal width; without a drawable it measures as a plain ImageView.
 */
package garlera.applications.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {
	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d!=null) {
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int height = View.MeasureSpec.getSize(heightMeasureSpec);
			// Measure spec modes are ignored. For example, offered 400x300 with a 200x100
			// drawable, height becomes ceil(400*100/200)=200, giving 400x200.
			if (height<=width) {
				height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
			} else {
				width = (int) Math.ceil((float) height * d.getIntrinsicWidth() / d.getIntrinsicHeight());
			}
			setMeasuredDimension(width,height);
		} else {
			super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		}
	}
}
