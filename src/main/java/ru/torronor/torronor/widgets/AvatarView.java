/*
 * Circular image view that can also paint a short text label, centered over its image, with color
 * and size read from the avatarTextColor and avatarTextSize attributes. setText stores the label
 * and redraws, and onDraw paints the image first and the label on top. Every way of setting an
 * image clears the label. So setText must be called after setColor or any setImage call for the
 * label to stay.
 */
package ru.torronor.torronor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.torronor.torronor.R;

public class AvatarView extends CircleImageView {
    public static final String TAG = AvatarView.class.getSimpleName();

    /**
     * Used directly as a pixel size through Paint.setTextSize, with no density scaling.
     */
    private static final int DEFAULT_TEXT_SIZE = 20;
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mTextColor = DEFAULT_TEXT_COLOR;
    private int mTextSize = DEFAULT_TEXT_SIZE;
    private String mText;

    public AvatarView(Context context) {
        super(context);
        init(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Without attrs, the default white color and text size are kept.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Values are read through the theme so style defaults apply; recycle in finally
            // returns the array even if a read throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.AvatarView, 0, 0);
            try {
                mTextColor = a.getColor(R.styleable.AvatarView_avatarTextColor, DEFAULT_TEXT_COLOR);
                mTextSize = a.getDimensionPixelSize(R.styleable.AvatarView_avatarTextSize, DEFAULT_TEXT_SIZE);
            } finally {
                a.recycle();
            }
        }

        mTextPaint.setColor(mTextColor);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAlpha(255);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(mText)) {
            drawText(canvas);
        }
    }

    private void drawText(Canvas canvas) {
        // get the height and width of the image so we can center the text
        final int imgWidth = this.getMeasuredWidth();
        final int imgHeight = this.getMeasuredHeight();

        // x is the horizontal center because the paint uses Align.CENTER. y is the text baseline,
        // placed at 64% of the height so the glyphs sit near the vertical middle; for example, a
        // 100 px square view draws at (50, 64).
        canvas.drawText(mText, imgWidth * 0.5f, imgHeight * 0.64f, mTextPaint);
    }

    /**
     * Shows a flat color as the image; it goes through setImageDrawable and so clears any label.
     */
    public void setColor(@ColorInt int color) {
        ColorDrawable cd = new ColorDrawable(color);
        setImageDrawable(cd);
    }

    public void setText(String text) {
        // Skips the redraw when the text is unchanged; a null mText always takes the assignment.
        if (mText == null || !mText.equals(text)) {
            mText = text;
            invalidate();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        removeText();
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        removeText();
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        removeText();
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        removeText();
        super.setImageURI(uri);
    }

    /**
     * Only clears the field and does not call invalidate itself.
     */
    private void removeText() {
        mText = null;
    }
}
