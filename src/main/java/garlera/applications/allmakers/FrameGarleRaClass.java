/*
 * A drawing view that reports frame sizes, trackball motion and text-editor status to the native
 * library through MainGarleRaClass.libIO. requestResize and sendResize work together. Before
 * OpenGL is fully initialized, sizes are stored as pending. The first size goes out before the C
 * loop thread is started. Later sizes are sent only when they differ from the last accepted one.
 * Most state is static, so every instance shares it, and each constructor resets it through
 * initDrawing.
 */
package garlera.applications.allmakers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;

public class FrameGarleRaClass extends AndroidVersionClass {
    public Paint paint;
    public static int lastWidth, lastHeight;
    public static boolean resizePending;
    public static PointerIcon customPointerIcon;
    public int alpha = 0xFF;
    public static int pendingWidth, pendingHeight;
    public static boolean initSent;
    public static Matrix matrix;
    public static int[] locationOnScreen;
    public static Rect clipBounds;

    /**
     * Returns false when a quit is requested or either dimension is not positive. Before full
     * OpenGL init, the size is stored as pending and is sent only while smLt is null.
     */
    public static boolean requestResize(int width, int height) {
        if (MainGarleRaClass.javaQuitRequest) return false;
        if (width > 0) {
            if (height > 0) {
                if ((MainGarleRaClass.openGlInitialized & MainGarleRaClass.OGI_FULL) != MainGarleRaClass.OGI_FULL) {
                    pendingWidth = width;
                    pendingHeight = height;
                    resizePending = true;
                    if (MainGarleRaClass.smLt == null) {
                        return sendResize(width, height);
                    }
                } else {
                    if (sendResize(width, height)) {
                        // The viewport message is sent once, after the first successful resize
                        // once initialization is complete.
                        if (!initSent) {
                            initSent = true;
                            MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_MESSAGE_OPENGL_VIEWPORTSIZEVALID, 0, null);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The data is four dwords: width, height, and the soft keyboard size x and y. lastWidth and
     * lastHeight change only when a size is accepted. A libIO result of -1 keeps the size as
     * pending and returns false.
     */
    public static boolean sendResize(int width, int height) {
        Point softkeyboardsSize = SystemHelper.getSoftKeyboardSize();
        byte data[] = new byte[16];

        MainGarleRaClass.putDword(data, 0 * 4, width);
        MainGarleRaClass.putDword(data, 1 * 4, height);
        MainGarleRaClass.putDword(data, 2 * 4, softkeyboardsSize.x);
        MainGarleRaClass.putDword(data, 3 * 4, softkeyboardsSize.y);

        if ((MainGarleRaClass.smLt) != null) {
            // With the loop running, a repeat of the last accepted size is skipped and reported as
            // false.
            boolean sameSize = ((lastWidth == width) && (lastHeight == height));
            if (sameSize) {
                return false;
            }
            byte[] intParm = new byte[4];
            // The signal timeout is set before the resize and reset to 0 after it. Keep the pair
            // together so the reset always follows.
            MainGarleRaClass.putDword(intParm, 0 * 4, MainGarleRaClass.GUITHREADSIGNALTIMEOUT);
            MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SETJAVASIGNALTIMEOUT, intParm.length, intParm);
            int rslt = MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_BFT_FRAME_SIZE, data.length, data);
            MainGarleRaClass.putDword(intParm, 0 * 4, 0);
            MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SETJAVASIGNALTIMEOUT, intParm.length, intParm);
            if (rslt == -1) {
                pendingWidth = width;
                pendingHeight = height;
                resizePending = true;
                return false;
            }
        } else {
            // The first frame size must come before the C loop thread starts.
            MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_AFT_FRAME_SIZE, data.length, data);
            MainGarleRaClass.StartCLoopThread();
        }
        lastWidth = width;
        lastHeight = height;
        return true;
    }

    /**
     * Clears any pending resize and creates a new paint, matrix, location and clip rectangle.
     * Because these are static, they are replaced for all instances. It also sets featureFlags bit
     * 0x10 when the action bar is shown, and bit 0x80 when the NEWOSIME build flag is set.
     */
    void initDrawing() {
        setDrawingCacheEnabled(false);
        resizePending = false;
        pendingWidth = 0;
        pendingHeight = 0;
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setARGB(255, 0, 0, 0);
        matrix = new Matrix();
        locationOnScreen = new int[2];
        clipBounds = new Rect(0, 0, 0, 0);

        if (!SystemHelper.isActionBarHidden()) {
            featureFlags |= 0x10;
        }
        if ((MainGarleRaClass.buildType & MainGarleRaClass.BUILDJAVAFLAG_NEWOSIME) != 0)
            featureFlags |= 0x80;
        customPointerIcon = null;
    }

    /**
     * Trackball deltas are scaled by 100 and truncated, so 0.25 becomes 25. Only the first 12
     * bytes are sent: command, dx and dy.
     */
    public void sendTrackballMove(float dx, float dy) {
        int scale = 100;
        byte[] nativeInBuffer = new byte[16];
        MainGarleRaClass.putDword(nativeInBuffer, 0 * 4, MainGarleRaClass.INCOMMAND_QUEUE_TRACKBALL);
        MainGarleRaClass.putDword(nativeInBuffer, 1 * 4, (int) (scale * dx));
        MainGarleRaClass.putDword(nativeInBuffer, 2 * 4, (int) (scale * dy));
        MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, 12, nativeInBuffer);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_KEYBOARD, "IsTextEditor");
        return true;
    }

    @Override
    public PointerIcon onResolvePointerIcon(android.view.MotionEvent event, int pointerIndex) {
        if (customPointerIcon != null) {
            return customPointerIcon;
        }
        return super.onResolvePointerIcon(event, pointerIndex);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        float dx = event.getX();
        float dy = event.getY();
        sendTrackballMove(dx, dy);
        return super.onTrackballEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (MainGarleRaClass.javaQuitRequest) {
            return;
        }

        if (SystemHelper.isDrawingSuppressed()) {
            canvas.clipRect(0, 0, 0, 0);
        }
    }

    public FrameGarleRaClass(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawing();
    }

    public FrameGarleRaClass(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawing();
    }
}
