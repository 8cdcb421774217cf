// Stand-in for the wearable support library, which is not served (see README, "Stand-ins").
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image on a filled circle; the circle is lighter while disabled. */
public class CircledImageView extends ImageView {
	private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		circle.setColor(isEnabled() ? 0xFF2E7D32 : 0xFF9E9E9E);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, circle);
		super.onDraw(canvas);
	}
}
