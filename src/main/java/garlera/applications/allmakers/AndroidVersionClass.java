/*
 * Provides static helpers that bridge Android input and debug output to the native library, plus
 * the text-view constructors. The helpers convert bytes to text and back, append timestamped lines
 * to a debug file, and translate two-finger touches into pinch or multi-touch records sent through
 * MainGarleRaClass.libIO. The gesture helpers keep their state in static fields, so a single
 * gesture is tracked for the whole process. handleMultiTouch decides which kind of gesture is
 * running. sendTouchEvent encodes and sends the pinch-as-mouse records.
 */
package garlera.applications.allmakers;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class AndroidVersionClass extends AVCoreTextView {

    public static int sharedState;
    /**
     * Gesture state shared by handleMultiTouch and sendTouchEvent. gestureMode is 0 when idle, 1
     * while a pinch is sent as multi-mouse records, and 2 while it is sent as multi-touch records.
     */
    private static int lastX, lastY, firstPointerId, secondPointerId, baseSpan, pinchCenterX, pinchCenterY, gestureMode, lastPinchDistance;
    /**
     * Set when a debug write throws IOException; nothing in this class clears it, so later calls
     * return at once.
     */
    static boolean loggingDisabled;

    // Base64, or two letters 'a'..'p' per byte (low nibble first)
    static String encodeBytes(byte[] bytes) {
        if (isApiAtLeast(220)) {
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        }
        // Fallback encoding: each byte becomes two letters, low nibble first, so 0x3C gives 'm'
        // then 'd'. The mask keeps sign extension of negative bytes out of the nibbles.
        int length = bytes.length;
        char[] chars = new char[length << 1];
        for (int charIndex = 0, i = 0; i < length; i++) {
            int byte_ = bytes[i];
            chars[charIndex++] = (char) ((byte_ & 0x0F) + 'a');
            chars[charIndex++] = (char) (((byte_ >>> 4) & 0x0F) + 'a');
        }
        return new String(chars);
    }

    public static void writeDebugLog(NotificationAlarmClass notificationAlarmClass, boolean append, int debugFlags, String logtext) {
        if (loggingDisabled) return;
        // Calls without a NotificationAlarmClass are filtered by build type and debug flags. Calls
        // with one skip these checks.
        if (notificationAlarmClass == null) {
            if (((MainGarleRaClass.buildType & MainGarleRaClass.BUILDJAVAFLAG_RELEASE) != 0) && ((MainGarleRaClass.buildType & MainGarleRaClass.BUILDJAVAFLAG_NIGHTLYFEATURE) == 0))
                return;
            if (debugFlags != 0 && (debugFlags & MainGarleRaClass.debugFlags) == 0) {
                return;
            }
        }

        try {
            long jDiffTime;
            String javaDebugFilePath = null;
            String jdbgTag = null;

            long jNow = android.os.SystemClock.uptimeMillis();
            // With no NotificationAlarmClass, lines go to errand.txt or jdbg.txt under the home
            // path, tagged MMM, with the time in milliseconds since app start.
            if (notificationAlarmClass == null) {
                if (MainGarleRaClass.cachedBasePathUsed == null) {
                    javaDebugFilePath = MainGarleRaClass.getHomePath(null);
                    MainGarleRaClass.cachedBasePathUsed = null;
                } else {
                    javaDebugFilePath = MainGarleRaClass.getHomePath(null);
                }
                if (javaDebugFilePath != null) {
                    if ((MainGarleRaClass.debugFlags & MainGarleRaClass.DEBUGJAVAFLAG_PLACETOERRAND) != 0) {
                        javaDebugFilePath += "errand.txt";
                    } else {
                        javaDebugFilePath += "jdbg.txt";
                    }
                }

                jdbgTag = "MMM";
                jDiffTime = jNow - MainGarleRaClass.appStartTime;
            } else {
                jDiffTime = 0;
                jdbgTag = NotificationAlarmClass.debugTag;
                // If debugTag is null, no path is built and nothing is written. Otherwise the tag
                // becomes F plus two digits: the first is 1 when a parser exists, the second is 1
                // when an activity exists. Only with a parser is the time measured, in seconds
                // since startUptime; otherwise it stays 0.
                if (jdbgTag != null) {
                    javaDebugFilePath = jdbgTag + "jdbg" + notificationAlarmClass.getAppId() + ".txt";
                    if (NotificationAlarmClass.parser != null) {
                        jDiffTime = (jNow - NotificationAlarmClass.startUptime) / 1000;
                        if (SystemHelper.getActivity() != null) {
                            jdbgTag = "F11";
                        } else {
                            jdbgTag = "F10";
                        }
                    } else {
                        if (SystemHelper.getActivity() != null) {
                            jdbgTag = "F01";
                        } else {
                            jdbgTag = "F00";
                        }
                    }
                }
            }

            if (javaDebugFilePath != null) {
                // The FileWriter append flag is the inverse of append. When append is true, the
                // file is truncated and a clear-entry header with the current uptime is written
                // first. When it is false, the line is added to the end of the file.
                FileWriter osw = new FileWriter(javaDebugFilePath, !append);
                PrintWriter writer = new PrintWriter(osw);
                if (append) {
                    writer.println("JavaDebugOutputClearEntry [" + jNow + "]\n" + jdbgTag + ": " + jDiffTime + " ; " + logtext);
                } else {
                    writer.println(jdbgTag + ": " + jDiffTime + " ; " + logtext);
                }
                writer.flush();
                writer.close();
            }

        } catch (IOException e1) {
            loggingDisabled = true;
        }
    }

    /**
     * Returns true for any version of 160 or more and false below it, so isApiAtLeast(220) and
     * isApiAtLeast(200) both return true.
     */
    static boolean isApiAtLeast(int version) {
        if (version >= 300) {
            return true;
        }
        if (version >= 220) {
            return true;
        }
        if (version >= 201) {
            return true;
        }
        if (version >= 200) {
            return true;
        }
        return version >= 160;
    }

    static int getKeyCodeMoveEnd() {
        return KeyEvent.KEYCODE_MOVE_END;
    }
    static int getKeyCodeForwardDel() {
        return KeyEvent.KEYCODE_FORWARD_DEL;
    }
    static int getKeyCodeMoveHome() {
        return KeyEvent.KEYCODE_MOVE_HOME;
    }

    // a pinch is sent as multi-mouse records: down starts it, move moves it, up ends it
    static void sendTouchEvent(int type, int x, int y, int eventTime) {
        // A second DOWN while mode 1 is active sends an UP at the last position, which resets the
        // mode to 0; the else branch is not taken, so this DOWN then sends nothing. Outside mode
        // 1, any type other than DOWN is dropped.
        if (type == MainGarleRaClass.INCOMMAND_QUEUE_MULTIMOUSEDOWN) {
            if (gestureMode == 1) {
                sendTouchEvent(MainGarleRaClass.INCOMMAND_QUEUE_MULTIMOUSEUP, 0, 0, eventTime);
            } else {
                gestureMode = 1;
            }
        }
        if (gestureMode == 1) {
            if (type == MainGarleRaClass.INCOMMAND_QUEUE_MULTIMOUSEUP) {
                gestureMode = 0;
                x = lastX;
                y = lastY;
            } else if (type == MainGarleRaClass.INCOMMAND_QUEUE_MULTIMOUSEMOVE) {
                // Moves that TooSmallMouseMove rejects are dropped before lastX and lastY are
                // updated, so small steps are measured from the last point that was sent.
                if (MainGarleRaClass.TooSmallMouseMove(x, y, lastX, lastY)) return;
            }
            lastX = x;
            lastY = y;
            // The record is five dwords: type, x, y, event time and a zero.
            byte[] data = new byte[5 * 4];
            MainGarleRaClass.putDword(data, 0 * 4, type);
            MainGarleRaClass.putDword(data, 1 * 4, x);
            MainGarleRaClass.putDword(data, 2 * 4, y);
            MainGarleRaClass.putDword(data, 3 * 4, eventTime);
            MainGarleRaClass.putDword(data, 4 * 4, 0);
            MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, data.length, data);
        }
    }

    /**
     * Returns true when the event was used as a gesture, so the caller should not handle it as a
     * normal touch. libInBuffer must hold at least 24 bytes: command, span, then x and y of both
     * pointers. Only UP, DOWN and MOVE actions are examined.
     */
    static boolean handleMultiTouch(android.view.MotionEvent event, int action, byte[] libInBuffer) {
        if (!isApiAtLeast(200)) {
            return false;
        }
        if ((action != MotionEvent.ACTION_UP) && (action != MotionEvent.ACTION_DOWN) && (action != MotionEvent.ACTION_MOVE)) {
            return false;
        }
        if (((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE)) && event.getPointerCount() >= 2) {

            int firstPointerIndex = -1;
            int secondPointerIndex = -1;

            // During a gesture, only MOVE events look up the saved pointer ids. If either id is
            // missing, the indices stay -1 and the code falls through to end the gesture. A new
            // gesture starts only when exactly two pointers are down.
            if (gestureMode != 0) {
                if (action == MotionEvent.ACTION_MOVE) {
                    for (int p = 0; p < event.getPointerCount(); ++p) {
                        final int id = event.getPointerId(p);
                        if (id == firstPointerId) {
                            firstPointerIndex = p;
                        } else if (id == secondPointerId) {
                            secondPointerIndex = p;
                        }
                    }
                }
            } else if (event.getPointerCount() == 2) {
                firstPointerId = event.getPointerId(0);
                firstPointerIndex = 0;
                secondPointerId = event.getPointerId(1);
                secondPointerIndex = 1;
            }

            if ((firstPointerIndex != -1) && (secondPointerIndex != -1)) {

                int px1 = (int) event.getX(firstPointerIndex);
                int py1 = (int) event.getY(firstPointerIndex);
                int px2 = (int) event.getX(secondPointerIndex);
                int py2 = (int) event.getY(secondPointerIndex);

                // Center is the floor average and span the truncated distance. For pointers
                // (100,100) and (400,500): center (250,300), dx -300, dy -400, span 500.
                int pinch_x = (px1 + px2) >> 1;
                int pinch_y = (py1 + py2) >> 1;

                int dx = px1 - px2;
                int dy = py1 - py2;
                int currentSpan = (int) Math.sqrt(dx * dx + dy * dy);

                // Thresholds scale with display density. At density 2.0, the minimum span is 40
                // px, the move step is 10 px, and the pinch check distance is 80 px.
                int pressedFingerDistance = (int) (MainGarleRaClass.thisClass.getResources().getDisplayMetrics().density * 20.0f);

                // In multi-touch mode, a MOVE is sent only when the span has changed by at least
                // one step since the last sent record and the fingers are at least the minimum
                // span apart. Other moves are consumed silently.
                if (gestureMode == 2) {
                    int distanceStep = (int) (MainGarleRaClass.thisClass.getResources().getDisplayMetrics().density * 5.0f);
                    int dist = currentSpan - lastPinchDistance;
                    if (dist < 0) {
                        dist = -dist;
                    }
                    if ((dist < distanceStep) || (currentSpan < pressedFingerDistance)) {
                        return true;
                    }
                    MainGarleRaClass.putDword(libInBuffer, 0 * 4, MainGarleRaClass.INCOMMAND_QUEUE_MULTITOUCH_MOVE);
                } else if (gestureMode == 1) {
                    // For example, at density 2.0 a span that moves from 200 to 290 differs by 90,
                    // which is more than 80. The UP sets gestureMode to 0, so the code falls
                    // through and sends MULTITOUCH_START.
                    int spanDist = currentSpan - baseSpan;
                    if (spanDist < 0) spanDist = -spanDist;
                    int checkDistance = (int) (MainGarleRaClass.thisClass.getResources().getDisplayMetrics().density * 40.0f);
                    if ((spanDist > checkDistance) && (currentSpan >= pressedFingerDistance)) {
                        // span changed too much: leave pinch mode and continue as multi touch
                        sendTouchEvent(MainGarleRaClass.INCOMMAND_QUEUE_MULTIMOUSEUP, 0, 0, (int) event.getEventTime());
                    } else {
                        sendTouchEvent(MainGarleRaClass.INCOMMAND_QUEUE_MULTIMOUSEMOVE, pinch_x, pinch_y, (int) event.getEventTime());
                        // When the pinch center drifts more than checkDistance along either axis,
                        // the base span and center are reset to the current values. The span test
                        // then measures from here.
                        if ((Math.abs(pinch_x - pinchCenterX) > checkDistance) || (Math.abs(pinch_y - pinchCenterY) > checkDistance)) {
                            baseSpan = currentSpan;
                            pinchCenterX = pinch_x;
                            pinchCenterY = pinch_y;
                        }
                        return true;
                    }
                } else if ((MainGarleRaClass.buildType & MainGarleRaClass.BUILDJAVAFLAG_MTMOVE) != 0) {
                    baseSpan = currentSpan;
                    pinchCenterX = pinch_x;
                    pinchCenterY = pinch_y;
                    sendTouchEvent(MainGarleRaClass.INCOMMAND_QUEUE_MULTIMOUSEDOWN, pinchCenterX, pinchCenterY, (int) event.getEventTime());
                    return true;
                } else if (currentSpan < pressedFingerDistance) {
                    return true;
                }

                MainGarleRaClass.putDword(libInBuffer, 1 * 4, currentSpan);
                MainGarleRaClass.putDword(libInBuffer, 2 * 4, px1);
                MainGarleRaClass.putDword(libInBuffer, 3 * 4, py1);
                MainGarleRaClass.putDword(libInBuffer, 4 * 4, px2);
                MainGarleRaClass.putDword(libInBuffer, 5 * 4, py2);
                // lastPinchDistance changes only when a record is actually sent, which the step
                // test above depends on.
                lastPinchDistance = currentSpan;
                if (gestureMode != 2) {
                    MainGarleRaClass.putDword(libInBuffer, 0 * 4, MainGarleRaClass.INCOMMAND_QUEUE_MULTITOUCH_START);
                    gestureMode = 2;
                }
                MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, 24, libInBuffer);
                return true;
            }
        }
        // Reached when fewer than two pointers remain, or when the saved pointers cannot be found.
        // MOVE is swallowed. Other actions end the gesture. UP is consumed, while DOWN returns
        // false so the caller can also handle it as a new touch.
        if (gestureMode == 2) {
            if (action == MotionEvent.ACTION_MOVE) {
                return true;
            }
            MainGarleRaClass.putDword(libInBuffer, 1 * 4, 0);
            MainGarleRaClass.putDword(libInBuffer, 2 * 4, 0);
            MainGarleRaClass.putDword(libInBuffer, 3 * 4, 0);
            MainGarleRaClass.putDword(libInBuffer, 4 * 4, 0);
            MainGarleRaClass.putDword(libInBuffer, 5 * 4, 0);
            MainGarleRaClass.putDword(libInBuffer, 0 * 4, MainGarleRaClass.INCOMMAND_QUEUE_MULTITOUCH_END);
            MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, 24, libInBuffer);
            gestureMode = 0;
            if (action == MotionEvent.ACTION_UP) {
                return true;
            }
        } else if (gestureMode == 1) {
            if (action == MotionEvent.ACTION_MOVE) {
                return true;
            }
            // x and y are replaced by the last pinch position when the pinch ends
            sendTouchEvent(MainGarleRaClass.INCOMMAND_QUEUE_MULTIMOUSEUP, 0, 0, (int) event.getEventTime());
            if (action == MotionEvent.ACTION_UP) {
                return true;
            }
        }
        return false;
    }

    static int getKeyCodePageDown() {
        return KeyEvent.KEYCODE_PAGE_DOWN;
    }
    static int getKeyCodePageUp() {
        return KeyEvent.KEYCODE_PAGE_UP;
    }

    public static void setLockRequestLevel(final int level, final boolean hard) {
        final byte[] bytes = new byte[1];
        // Only the low byte of level is sent. Bit 7 marks a hard request.
        bytes[0] = (byte) level;
        if (hard) bytes[0] |= (byte) MainGarleRaClass.LOCKREQUEST_HARDFLAG;
        MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SETJAVA_LOCKREQUESTLEVEL, 4, bytes);
    }

    /**
     * Bits 0x01, 0x02, 0x04 and 0x08 select left, right, up and down. Each clear bit resets its
     * direction to NO_ID, so each call replaces all four links. For example, flags 0x05 sets left
     * and up and clears right and down.
     */
    public static void applyNextFocusIds(android.view.View view, int nextFocusId, int flags) {
        if ((flags & 0x01) != 0) {
            view.setNextFocusLeftId(nextFocusId);
        } else {
            view.setNextFocusLeftId(android.view.View.NO_ID);
        }
        if ((flags & 0x02) != 0) {
            view.setNextFocusRightId(nextFocusId);
        } else {
            view.setNextFocusRightId(android.view.View.NO_ID);
        }
        if ((flags & 0x04) != 0) {
            view.setNextFocusUpId(nextFocusId);
        } else {
            view.setNextFocusUpId(android.view.View.NO_ID);
        }
        if ((flags & 0x08) != 0) {
            view.setNextFocusDownId(nextFocusId);
        } else {
            view.setNextFocusDownId(android.view.View.NO_ID);
        }
    }

    static byte[] decodeBytes(String string) {
        if (isApiAtLeast(220)) {
            return Base64.decode(string, Base64.DEFAULT);
        }
        // Fallback decoding reverses the letter-pair encoding, so "md" gives 0x3C. A trailing odd
        // character is ignored.
        byte[] bytes = new byte[string.length() >> 1];
        for (int counter = 0, i = 0; i < bytes.length; i++) {
            int lowNibble = string.charAt(counter++) - 'a';
            int highNibble = string.charAt(counter++) - 'a';
            bytes[i] = (byte) ((highNibble << 4) | lowNibble);
        }
        return bytes;
    }

    public AndroidVersionClass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AndroidVersionClass(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
