/*
 * Tracks up to six touch pointers in fixed slots that other code reads through the public pointers
 * array. onTouchEvent decodes each MotionEvent and hands it to pressPointer, releasePointer or
 * movePointer, which find a slot by pointer id and update it. Without multitouch every event is
 * given id 0, so only one slot is used.
 */
package com.cyderel.retrobox.input;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.MotionEvent;

public class TouchHandler {

    private final String tag = TouchHandler.class.getSimpleName();
    /**
     * Read once at construction; it fixes which branch of onTouchEvent runs for the life of the
     * object.
     */
    private final boolean multitouch;

    /**
     * One slot: x and y follow the pointer, startX and startY keep the press point, and pointerId
     * stays -1 until first use and is kept after release.
     */
    public static class TouchPointer {
        public int pointerId = -1;
        public boolean active = false;
        public boolean consumed = false;
        public int x, y;
        public int startX, startY;
    }

    /**
     * With all six slots active, a further pointer finds no free slot and its press is ignored.
     */
    public TouchPointer[] pointers = new TouchPointer[6];

    public TouchHandler(Context context) {
        this.multitouch = context.getPackageManager().hasSystemFeature(  PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);

        if(this.multitouch) {
            Log.d(tag, "has multitouch");
        }

        for(int i = 0; i < pointers.length; i++) {
            pointers[i] = new TouchPointer();
        }
    }

    /**
     * Reuses the slot still holding this id, active or not; otherwise it takes the first inactive
     * slot and overwrites its id. Either way the start point is reset to the press.
     */
    private void pressPointer(int pointerId, int x, int y) {
        boolean found = false;
        for(TouchPointer tp : this.pointers) {
            if(tp.pointerId == pointerId) {
                found = true;

                tp.x = x;
                tp.y = y;
                tp.active = true;
                tp.startX = x;
                tp.startY = y;

                break;
            }
        }

        if(!found) {
            for(TouchPointer tp : this.pointers) {
                if(!tp.active) {
                    tp.pointerId = pointerId;
                    tp.x = x;
                    tp.y = y;
                    tp.active = true;
                    tp.startX = x;
                    tp.startY = y;
                    break;
                }
            }
        }
    }

    /**
     * Only the first slot with this id changes; an unknown id does nothing.
     */
    private void releasePointer(int pointerId) {
        for (TouchPointer tp : this.pointers) {
            if (tp.pointerId == pointerId) {
                tp.active = false;
                tp.consumed = false;

                break;
            }
        }
    }

    /**
     * Does not check active, so a move for a released id still updates that slot's coordinates.
     */
    private void movePointer(int pointerId, int x, int y) {
        for(TouchPointer tp : this.pointers) {
            if(tp.pointerId == pointerId) {
                tp.x = x;
                tp.y = y;
                break;
            }
        }
    }

    public synchronized void onTouchEvent(MotionEvent event) {

        int action =  event.getAction() & MotionEvent.ACTION_MASK ;

        if (multitouch) {
            // Index of the changing pointer: a second finger down gives getAction() 0x0105, so
            // action 5 (ACTION_POINTER_DOWN) and index 1. For ACTION_DOWN and ACTION_MOVE it is 0.
            int index = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            int pointerId = event.getPointerId(index);
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    pressPointer(pointerId, (int)event.getX(index), (int)event.getY(index));
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    releasePointer(pointerId);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A cancel ends the whole gesture, so every pointer it carries is released.
                    for(int i = 0; i < event.getPointerCount(); i++) {
                        this.releasePointer(event.getPointerId(i));
                    }
                    break;

                // A move batch carries every pointer, so each one is looked up by its own index
                // and the index computed above goes unused.
                case MotionEvent.ACTION_MOVE:
                    int size = event.getPointerCount();
                    for(int i = 0; i < size; i++) {
                        this.movePointer(event.getPointerId(i), (int)event.getX(i), (int)event.getY(i));
                    }

                    break;
            }

            return;
        }

        {
            // Coordinates of the first pointer only; every touch below uses id 0.
            int x = (int) event.getX();
            int y = (int) event.getY();

            switch (action) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    this.pressPointer(0, x, y);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    this.releasePointer(0);
                    break;

                case MotionEvent.ACTION_MOVE:
                    this.movePointer(0, x, y);
                    break;
            }
        }
    }
}
