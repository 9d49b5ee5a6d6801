/*
 * Image view that fits a bitmap to its measured size, centres it and lets the user pinch-zoom
 * between minZoom and maxZoom by editing its image matrix. onMeasure resets the matrix to the fit
 * scale and computes offsets, scaled sizes and translation limits. The scale listener and
 * ZoomTouchListener share these through package fields. The scale listener multiplies zoom by a
 * clamped factor on each event, then pulls the image back inside the limits when it shrinks.
 * setImageBitmap records the bitmap size that onMeasure divides by.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public final class ZoomImageView extends ImageView
{
    private float bitmapWidth;
    private float bitmapHeight;

    Matrix matrix = new Matrix();
    float[] matrixValues;
    /**
     * touchMode starts at 0, and onScaleBegin sets it to 2.
     */
    int touchMode = 0;
    PointF startTouch = new PointF();
    PointF lastTouch = new PointF();
    /**
     * Half the empty space left beside the fitted image on each axis, in view pixels.
     */
    float offsetX;
    float offsetY;
    float minZoom = 1;
    float zoom = minZoom;
    float maxZoom = 3;
    float viewWidth;
    float viewHeight;
    float scaledWidth;
    float scaledHeight;
    /**
     * How far the image may move left or up at the current zoom; the scale listener keeps
     * translation between -minTranslate and 0.
     */
    float minTranslateX;
    float minTranslateY;
    ScaleGestureDetector scaleDetector;
    private Context context;

    public ZoomImageView(Context ctx)
    {
        super(ctx);
        super.setClickable(true);
        context = ctx;
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleListener());
        // This first translation is replaced once onMeasure sets the scale.
        matrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(matrix);
        // The MATRIX scale type makes the view draw through the matrix set above instead of
        // fitting the image itself.
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new ZoomTouchListener(this));
    }

    @Override
    public final void setImageBitmap(Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);
        // A null bitmap keeps the previous size, which onMeasure still uses.
        if (bitmap != null)
        {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
    }

    public final void setMaxZoom(float x)
    {
        maxZoom = x;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Fit to screen.
        float scale;
        float scaleX = viewWidth / bitmapWidth;
        float scaleY = viewHeight / bitmapHeight;
        // The smaller ratio fits the whole bitmap, e.g. a 1000x500 bitmap in a 500x500 view gives
        // scale 0.5.
        scale = Math.min(scaleX, scaleY);
        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
        // Every measure pass resets zoom to 1, discarding any pinch zoom.
        zoom = 1f;

        // Center the image
        float redundantYSpace = viewHeight - (scale * bitmapHeight);
        float redundantXSpace = viewWidth - (scale * bitmapWidth);
        redundantYSpace /= 2;
        redundantXSpace /= 2;
        offsetY = redundantYSpace;
        // Continuing the example, the fitted image is 500x250, so offsetY is 125 and offsetX is 0.
        offsetX = redundantXSpace;
        matrix.postTranslate(offsetX, offsetY);
        // scaledWidth and scaledHeight are the fitted image size, 500 and 250 in the example.
        scaledWidth = viewWidth - (2 * offsetX);
        scaledHeight = viewHeight - (2 * offsetY);
        // At zoom 1 these reduce to -2 times the offset, 0 and -250 in the example.
        minTranslateX = ((viewWidth * zoom) - viewWidth) - (2 * offsetX * zoom);
        minTranslateY = ((viewHeight * zoom) - viewHeight) - (2 * offsetY * zoom);
        setImageMatrix(matrix);
    }

    /**
     * Pinch handler bound to the enclosing view; it edits the view's shared zoom, limits and
     * matrix directly.
     */
    final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {

        private ZoomImageView zoomView;

        private ScaleListener()
        {
            zoomView = ZoomImageView.this;
        }

        @Override
        public final boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Mode 2 marks a pinch in progress in the field the touch listener also reads.
            zoomView.touchMode = 2;

            return true;
        }

        @Override
        public final boolean onScale(ScaleGestureDetector detector)
        {
            // Scale maximum 5% per gesture.
            float scaleFactor = (float) Math.min(Math.max(.95f, detector.getScaleFactor()), 1.05);
            float incomingZoom = zoomView.zoom;

            zoomView.zoom *= scaleFactor;

            // Clamping rewrites the factor so the matrix lands exactly on the limit, e.g. zoom 2.9
            // times 1.05 is 3.045, so with maxZoom 3 the factor becomes 3/2.9.
            if (zoomView.zoom > zoomView.maxZoom)
            {
                zoomView.zoom = zoomView.maxZoom;
                scaleFactor = zoomView.maxZoom / incomingZoom;
            }
            else if (zoomView.zoom < zoomView.minZoom)
            {
                zoomView.zoom = zoomView.minZoom;
                scaleFactor = zoomView.minZoom / incomingZoom;
            }

            // Update translation limits.
            zoomView.minTranslateX = ((zoomView.viewWidth * zoomView.zoom) - zoomView.viewWidth) - (2 * zoomView.offsetX * zoomView.zoom);
            zoomView.minTranslateY = ((zoomView.viewHeight * zoomView.zoom) - zoomView.viewHeight) - (2 * zoomView.offsetY * zoomView.zoom);

            // While the zoomed image still fits the view on either axis, it scales about the view
            // centre instead of the pinch point.
            if ((zoomView.scaledWidth * zoomView.zoom <= zoomView.viewWidth) || (zoomView.scaledHeight * zoomView.zoom <= zoomView.viewHeight))
            {
                zoomView.matrix.postScale(scaleFactor, scaleFactor, zoomView.viewWidth / 2, zoomView.viewHeight / 2);

                if (scaleFactor < 1)
                {
                    zoomView.matrix.getValues(zoomView.matrixValues);

                    float curX = zoomView.matrixValues[Matrix.MTRANS_X];
                    float curY = zoomView.matrixValues[Matrix.MTRANS_Y];

                    if (scaleFactor < 1)
                    {
                        // When the zoomed width fits the view, only the vertical position is
                        // pulled back inside -minTranslateY to 0; otherwise only the horizontal
                        // one is.
                        if (Math.round(zoomView.scaledWidth * zoomView.zoom) < zoomView.viewWidth)
                        {
                            if (curY < -zoomView.minTranslateY)
                            {
                                zoomView.matrix.postTranslate(0, -(curY + zoomView.minTranslateY));
                            }
                            else if (curY > 0)
                            {
                                zoomView.matrix.postTranslate(0, -curY);
                            }
                        }
                        else
                        {
                            if (curX < -zoomView.minTranslateX)
                            {
                                zoomView.matrix.postTranslate(-(curX + zoomView.minTranslateX), 0);
                            }
                            else if (curX > 0)
                            {
                                zoomView.matrix.postTranslate(-curX, 0);
                            }
                        }
                    }
                }
            }
            else
            {
                // Once the image exceeds the view on both axes, it scales about the pinch focus
                // point.
                zoomView.matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                zoomView.matrix.getValues(zoomView.matrixValues);

                float curX = zoomView.matrixValues[Matrix.MTRANS_X];
                float curY = zoomView.matrixValues[Matrix.MTRANS_Y];

                // When shrinking, each axis is moved back into -minTranslate to 0, e.g. a
                // translation of 20 is shifted by -20 to reach 0.
                if (scaleFactor < 1)
                {
                    if (curX < -zoomView.minTranslateX)
                    {
                        zoomView.matrix.postTranslate(-(curX + zoomView.minTranslateX), 0);
                    }
                    else if (curX > 0)
                    {
                        zoomView.matrix.postTranslate(-curX, 0);
                    }

                    if (curY < -zoomView.minTranslateY)
                    {
                        zoomView.matrix.postTranslate(0, -(curY + zoomView.minTranslateY));
                    }
                    else if (curY > 0)
                    {
                        zoomView.matrix.postTranslate(0, -curY);
                    }
                }
            }

            // Returning true marks the event as handled, so the detector measures the next factor
            // from this point.
            return true;
        }
    }
}
