/*
 * Shows a page indicator in which the current page number is cut as a see-through hole in a solid
 * overlay, next to the total page count. The view inflates a layout into itself, then measures and
 * places only its first child, at that child's own size. Background colors set on this view go to
 * the inner container, and this view's own background is cleared. A page count of -1 means unknown
 * and is shown as a dash.
 */
package com.vellevio.workplace.core.preview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevio.workplace.core.R;

public final class PageNumberView extends ViewGroup {

	private int currentPage = -1;
	private int pageCount = -1;

	private LinearLayout container;

	private TextView currentPageText;
	private TextView totalPagesText;

	public PageNumberView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.pageNumberViewStyle);
	}

	public PageNumberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout(context);
		bindViews();

		// Move a plain color background from this view onto the container
		Drawable background = getBackground();
		if (background instanceof ColorDrawable) {
			ColorDrawable colorDrawable = (ColorDrawable) background;
			Rect bounds = colorDrawable.copyBounds();
			// The color is read by drawing the drawable into a single pixel and sampling that
			// pixel, and then the original bounds are put back.
			colorDrawable.setBounds(0, 0, 1, 1);
			Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			colorDrawable.draw(new Canvas(bitmap));
			int backgroundColor = bitmap.getPixel(0, 0);
			bitmap.recycle();
			colorDrawable.setBounds(bounds);
			setBackgroundColor(backgroundColor);
		}

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PageNumberView, defStyle, 0);
		try {
			setCurrentPage(a.getInteger(R.styleable.PageNumberView_currentPage, 1));
			setPageCount(a.getInteger(R.styleable.PageNumberView_pageCount, -1));
			// The styled color is used when it is given explicitly, or when there was no plain
			// color background to carry over, in which case the default is black.
			if (a.hasValue(R.styleable.PageNumberView_backgroundColor) || !(background instanceof ColorDrawable)) {
				setBackgroundColor(a.getColor(R.styleable.PageNumberView_backgroundColor, Color.BLACK));
			}
			int overlayColor = a.getColor(R.styleable.PageNumberView_overlayColor, Color.WHITE);
			// The overridden setBackgroundColor of SeeThroughTextView stores this as its overlay
			// color, so the total count text is drawn in the same color as the overlay.
			currentPageText.setBackgroundColor(overlayColor);
			totalPagesText.setTextColor(overlayColor);
		} finally {
			a.recycle();
		}
	}

	private void inflateLayout(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.prv_page_number_view, this);
	}

	private void bindViews() {
		// The layout must declare current_page_number as a SeeThroughTextView, or this cast
		// throws.
		currentPageText = (SeeThroughTextView) findViewById(R.id.current_page_number);
		totalPagesText = (TextView) findViewById(R.id.total_pages_number);
		container = (LinearLayout) findViewById(R.id.container);
	}

	public void resetPageCount() {
		setPageCount(-1);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getPageNumber() {
		return pageCount;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The child is placed at the origin at its measured size, and the bounds passed in are
		// ignored.
		View child = getChildAt(0);
		child.layout(
				0,
				0,
				child.getMeasuredWidth(),
				child.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View child = getChildAt(0);
		// The parent's specs go straight to the child, so this view always takes the child's
		// measured size.
		child.measure(widthMeasureSpec, heightMeasureSpec);
		int width = child.getMeasuredWidth();
		int height = child.getMeasuredHeight();
		setMeasuredDimension(width, height);
	}

	@Override
	public void setBackgroundColor(int color) {
		// The container must already be bound, which is why bindViews runs in the constructor
		// before any background handling; this view's own background becomes transparent.
		container.setBackgroundColor(color);
		super.setBackgroundColor(0);
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		this.currentPageText.setText(String.valueOf(this.currentPage));
		invalidate();
	}

	/**
	 * -1 shows a dash, 0 and above show the number, and anything below -1 throws.
	 */
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		if (this.pageCount == -1) {
			this.totalPagesText.setText("-");
		} else if (this.pageCount < 0) {
			throw new RuntimeException("Total number of pages must be >= -1");
		} else {
			this.totalPagesText.setText(String.valueOf(pageCount));
		}
		invalidate();
	}

	/**
	 * Draws its text as a transparent cut-out in a rectangle of overlayColor, so whatever lies
	 * behind it shows through the glyphs.
	 */
	public static final class SeeThroughTextView extends TextView {

		// This is the bitmap of the overlay with the text cut out of it
		Bitmap overlayBitmap;
		Canvas overlayCanvas;
		// This is the bitmap of the text to be cut out of the overlay
		Bitmap textBitmap;
		Canvas textCanvas;

		// Needed to create a transparent hole in the overlay bitmap
		Paint clearPaint;

		int overlayColor = Color.WHITE;

		public SeeThroughTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initPaint();
		}

		public SeeThroughTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initPaint();
		}

		public SeeThroughTextView(Context context) {
			super(context);
			initPaint();
		}

		private void initPaint() {
			this.clearPaint = new Paint();
			// With DST_OUT, overlay pixels are removed wherever the drawn text bitmap is opaque,
			// so only the text's alpha matters.
			this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			super.setTextColor(Color.BLACK);
			// These call the TextView versions directly, because the overridden setBackgroundColor
			// would only change the overlay color.
			super.setBackgroundColor(0);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Paint the overlay onto the overlay bitmap, cut the text
			// out of it, then paint the result onto the view.
			overlayCanvas.drawColor(overlayColor);
			textCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR); // start with a clear text bitmap
			super.onDraw(textCanvas); // Super draws into the text canvas
			overlayCanvas.drawBitmap(textBitmap, 0, 0, clearPaint); // paints into the overlay
			canvas.drawBitmap(overlayBitmap, 0, 0, null); // paints into the view
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			// Both bitmaps match the view's size, so drawing them at 0,0 covers the view exactly;
			// onDraw needs them to exist.
			this.overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			this.overlayCanvas = new Canvas(overlayBitmap);

			this.textBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			this.textCanvas = new Canvas(textBitmap);
		}

		@Override
		public void setBackgroundColor(int backgroundColor) {
			// The color is kept as the overlay color rather than being set as a real background,
			// and the view is redrawn.
			this.overlayColor = backgroundColor;
			invalidate();
		}

	}

}
