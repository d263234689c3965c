// Stand-in for Gallery3D's CropImage activity (com.cooliris.media), which no registry serves. It
// shows the picture from the intent's data with a crop frame of the asked aspect (aspectX/aspectY)
// that can be dragged and resized by a corner; OK writes the crop, scaled to outputX x outputY when
// "scale" is set, as JPEG to the EXTRA_OUTPUT uri and returns RESULT_OK.
package com.cooliris.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {

    private static final String TAG = "CropImage";
    private static final int MAX_DECODED_SIZE = 2048;

    private Bitmap mBitmap;
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        mBitmap = decode(getIntent().getData());
        if (mBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int aspectX = extras.getInt("aspectX");
        int aspectY = extras.getInt("aspectY");
        mCropView = new CropView(this, mBitmap, aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0);

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        root.addView(mCropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Decodes the picture, halving its size until its longer side fits MAX_DECODED_SIZE. */
    private Bitmap decode(Uri uri) {
        if (uri == null) return null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            opts.inSampleSize = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_DECODED_SIZE) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            return bitmap;
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + uri, e);
            return null;
        }
    }

    private void save() {
        Bundle extras = getIntent().getExtras();
        Rect r = new Rect();
        mCropView.getCrop().round(r);
        r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
        int outX = extras.getInt("outputX");
        int outY = extras.getInt("outputY");
        if (outX > 0 && outY > 0 && (extras.getBoolean("scale") || r.width() > outX || r.height() > outY)) {
            cropped = Bitmap.createScaledBitmap(cropped, outX, outY, true);
        }
        Uri output = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
        try {
            OutputStream out = getContentResolver().openOutputStream(output);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + output, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Shows the bitmap fitted to the view with the crop frame; the frame is kept in bitmap pixels. */
    private static class CropView extends View {

        private final Bitmap mBitmap;
        private final float mAspect;
        private final RectF mCrop = new RectF();
        private final Matrix mMatrix = new Matrix();
        private final Paint mShade = new Paint();
        private final Paint mFrame = new Paint();
        private final float mTouchRadius;
        private float mScale = 1;
        private float mLastX, mLastY;
        private float mAnchorX, mAnchorY;
        private boolean mMoving, mResizing;

        CropView(Context context, Bitmap bitmap, float aspect) {
            super(context);
            mBitmap = bitmap;
            mAspect = aspect;
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            if (aspect > 0) {
                if (w / h > aspect) w = h * aspect;
                else h = w / aspect;
            }
            mCrop.set((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, (bitmap.getWidth() + w) / 2,
                    (bitmap.getHeight() + h) / 2);
            mShade.setColor(0x99000000);
            mFrame.setColor(Color.WHITE);
            mFrame.setStyle(Paint.Style.STROKE);
            mFrame.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            mTouchRadius = 24 * context.getResources().getDisplayMetrics().density;
        }

        RectF getCrop() {
            return mCrop;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            mScale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
            mMatrix.setScale(mScale, mScale);
            mMatrix.postTranslate((w - mBitmap.getWidth() * mScale) / 2, (h - mBitmap.getHeight() * mScale) / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mBitmap, mMatrix, null);
            RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            RectF crop = new RectF(mCrop);
            mMatrix.mapRect(image);
            mMatrix.mapRect(crop);
            canvas.drawRect(image.left, image.top, image.right, crop.top, mShade);
            canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, mShade);
            canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, mShade);
            canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, mShade);
            canvas.drawRect(crop, mFrame);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] p = {event.getX(), event.getY()};
            Matrix inverse = new Matrix();
            mMatrix.invert(inverse);
            inverse.mapPoints(p);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startDrag(p[0], p[1]);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mMoving) move(p[0] - mLastX, p[1] - mLastY);
                    else if (mResizing) resize(p[0], p[1]);
                    invalidate();
                    break;
                default:
                    mMoving = mResizing = false;
            }
            mLastX = p[0];
            mLastY = p[1];
            return true;
        }

        private void startDrag(float x, float y) {
            float r = mTouchRadius / mScale;
            float cornerX = Math.abs(x - mCrop.left) < Math.abs(x - mCrop.right) ? mCrop.left : mCrop.right;
            float cornerY = Math.abs(y - mCrop.top) < Math.abs(y - mCrop.bottom) ? mCrop.top : mCrop.bottom;
            mResizing = Math.abs(x - cornerX) < r && Math.abs(y - cornerY) < r;
            mMoving = !mResizing && mCrop.contains(x, y);
            mAnchorX = cornerX == mCrop.left ? mCrop.right : mCrop.left;
            mAnchorY = cornerY == mCrop.top ? mCrop.bottom : mCrop.top;
        }

        private void move(float dx, float dy) {
            dx = Math.max(-mCrop.left, Math.min(mBitmap.getWidth() - mCrop.right, dx));
            dy = Math.max(-mCrop.top, Math.min(mBitmap.getHeight() - mCrop.bottom, dy));
            mCrop.offset(dx, dy);
        }

        /** Moves the dragged corner to (x, y), keeping the opposite corner, the aspect and the bounds. */
        private void resize(float x, float y) {
            boolean right = mAnchorX == mCrop.left;
            boolean down = mAnchorY == mCrop.top;
            float min = 2 * mTouchRadius / mScale;
            float maxW = right ? mBitmap.getWidth() - mAnchorX : mAnchorX;
            float maxH = down ? mBitmap.getHeight() - mAnchorY : mAnchorY;
            float w = Math.max(min, Math.min(maxW, right ? x - mAnchorX : mAnchorX - x));
            float h = Math.max(min, Math.min(maxH, down ? y - mAnchorY : mAnchorY - y));
            if (mAspect > 0) {
                if (w / h > mAspect) w = h * mAspect;
                else h = w / mAspect;
            }
            mCrop.set(right ? mAnchorX : mAnchorX - w, down ? mAnchorY : mAnchorY - h,
                    right ? mAnchorX + w : mAnchorX, down ? mAnchorY + h : mAnchorY);
        }
    }
}
