// Stand-in for the Google Maps API v1 add-on's MapView, which no registry serves. It loads no
// tiles: it keeps a centre and zoom, draws a plain grid and its overlays, pans on drag, offers
// touches and taps to its overlays (topmost first) and projects with Web Mercator.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private static final int TILE_SIZE = 256;
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.05112878;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private final Projection mProjection = new MercatorProjection();
    private final GestureDetector mGestureDetector;
    private final Paint mGridPaint = new Paint();
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = MIN_ZOOM;
    private ZoomControls mZoomControls;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        mGridPaint.setColor(Color.rgb(200, 200, 196));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                mCenter = fromWorld(worldX(mCenter) + dx, worldY(mCenter) + dy);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                GeoPoint p = mProjection.fromPixels((int) e.getX(), (int) e.getY());
                for (int i = mOverlays.size() - 1; i >= 0; i--) {
                    if (mOverlays.get(i).onTap(p, MapView.this)) return true;
                }
                return false;
            }
        });
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public void setBuiltInZoomControls(boolean on) {
        if (on && mZoomControls == null) {
            mZoomControls = new ZoomControls(getContext());
            mZoomControls.setOnZoomInClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setZoom(mZoom + 1);
                }
            });
            mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setZoom(mZoom - 1);
                }
            });
            addView(mZoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            updateZoomControls();
        }
        if (mZoomControls != null) mZoomControls.setVisibility(on ? VISIBLE : GONE);
    }

    void setCenter(GeoPoint point) {
        mCenter = point;
        invalidate();
    }

    int setZoom(int zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        updateZoomControls();
        invalidate();
        return mZoom;
    }

    private void updateZoomControls() {
        if (mZoomControls == null) return;
        mZoomControls.setIsZoomInEnabled(mZoom < MAX_ZOOM);
        mZoomControls.setIsZoomOutEnabled(mZoom > MIN_ZOOM);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (mOverlays.get(i).onTouchEvent(event, this)) return true;
        }
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(229, 227, 223));
        double x0 = ((getWidth() / 2.0 - worldX(mCenter)) % TILE_SIZE + TILE_SIZE) % TILE_SIZE;
        double y0 = ((getHeight() / 2.0 - worldY(mCenter)) % TILE_SIZE + TILE_SIZE) % TILE_SIZE;
        for (double x = x0; x < getWidth(); x += TILE_SIZE) {
            canvas.drawLine((float) x, 0, (float) x, getHeight(), mGridPaint);
        }
        for (double y = y0; y < getHeight(); y += TILE_SIZE) {
            canvas.drawLine(0, (float) y, getWidth(), (float) y, mGridPaint);
        }
        long when = getDrawingTime();
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, true, when);
        }
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, false, when);
        }
    }

    private double worldSize() {
        return (double) TILE_SIZE * (1 << mZoom);
    }

    private double worldX(GeoPoint p) {
        return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
    }

    private double worldY(GeoPoint p) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
    }

    private GeoPoint fromWorld(double x, double y) {
        double size = worldSize();
        y = Math.max(0, Math.min(size, y));
        double lon = ((x / size * 360) % 360 + 360) % 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }

    private class MercatorProjection implements Projection {

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            double size = worldSize();
            double dx = worldX(in) - worldX(mCenter);
            if (dx > size / 2) dx -= size;
            else if (dx < -size / 2) dx += size;
            double dy = worldY(in) - worldY(mCenter);
            if (out == null) out = new Point();
            out.set((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            return fromWorld(worldX(mCenter) + x - getWidth() / 2.0, worldY(mCenter) + y - getHeight() / 2.0);
        }
    }
}
