/*
 * Pans and taps a ZoomImageView by reading and writing its matrix, touch points and mode fields.
 * Each event is first passed to the owner's scale detector, then the current translation is read
 * from the matrix. A down event arms drag mode 1, moves translate the matrix by the finger delta
 * clamped to the image bounds, and an up event with almost no travel performs a click. The matrix
 * is reapplied and the view invalidated on every event, and all events are consumed.
 */
package app.chat;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

final class ZoomTouchListener implements View.OnTouchListener {
    private ZoomImageView owner;

    ZoomTouchListener(ZoomImageView imageView) {
        owner = imageView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        owner.scaleDetector.onTouchEvent(event);
        owner.matrix.getValues(owner.matrixValues);
        float tx = owner.matrixValues[Matrix.MTRANS_X];
        float ty = owner.matrixValues[Matrix.MTRANS_Y];
        PointF curr = new PointF(event.getX(), event.getY());
        switch (event.getAction()) {
            // Records both the start point, used for tap detection, and the last point, used for
            // drag deltas.
            case MotionEvent.ACTION_DOWN:
                owner.lastTouch.set(event.getX(), event.getY());
                owner.startTouch.set(owner.lastTouch);
                owner.touchMode = 1;
                break;
            case MotionEvent.ACTION_UP:
                owner.touchMode = 0;
                // Differences are truncated to int, so a 2.9 pixel drift counts as 2 and still
                // falls under the threshold of 3 on both axes.
                int xDiff = (int) Math.abs(curr.x - owner.startTouch.x);
                int yDiff = (int) Math.abs(curr.y - owner.startTouch.y);
                if (xDiff < 3 && yDiff < 3) {
                    owner.performClick();
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (owner.touchMode == 1) {
                    float dx = curr.x - owner.lastTouch.x;
                    float dy = curr.y - owner.lastTouch.y;
                    // The image size at the current zoom decides the case: along an axis where it
                    // is narrower than the view, movement is zeroed; otherwise translation stays
                    // within the range -minTranslate to 0.
                    float fixTransX = Math.round(owner.scaledWidth * owner.zoom);
                    float fixTransY = Math.round(owner.scaledHeight * owner.zoom);
                    if (fixTransX < owner.viewWidth) {
                        dx = 0.0f;
                        // Example: ty = -50 and dy = 80 give 30 > 0, so dy becomes 50 and the top
                        // edge stops at 0; with minTranslateY = 100 and dy = -70, -120 < -100, so
                        // dy becomes -50 and stops at -100.
                        if (ty + dy > 0.0f) {
                            dy = -ty;
                        } else if (ty + dy < (-owner.minTranslateY)) {
                            dy = -(owner.minTranslateY + ty);
                        }
                    } else if (fixTransY < owner.viewHeight) {
                        dy = 0.0f;
                        if (tx + dx > 0.0f) {
                            dx = -tx;
                        } else if (tx + dx < (-owner.minTranslateX)) {
                            dx = -(owner.minTranslateX + tx);
                        }
                    } else {
                        if (tx + dx > 0.0f) {
                            dx = -tx;
                        } else if (tx + dx < (-owner.minTranslateX)) {
                            dx = -(owner.minTranslateX + tx);
                        }
                        if (ty + dy > 0.0f) {
                            dy = -ty;
                        } else if (ty + dy < (-owner.minTranslateY)) {
                            dy = -(owner.minTranslateY + ty);
                        }
                    }
                    owner.matrix.postTranslate(dx, dy);
                    // Updated only while dragging, so each move's delta is measured from the
                    // previous move rather than from the start point.
                    owner.lastTouch.set(curr.x, curr.y);
                    break;
                }
                break;
            // Ends panning so that lifting one finger after a pinch doesn't cause a jump.
            case MotionEvent.ACTION_POINTER_UP:
                owner.touchMode = 0;
                break;
        }
        owner.setImageMatrix(owner.matrix);
        owner.invalidate();
        return true;
    }
}
