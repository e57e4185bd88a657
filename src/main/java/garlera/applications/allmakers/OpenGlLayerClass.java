/*
 * Owns up to three EGL display, surface and context sets, all on this view's one SurfaceHolder,
 * one set per layer constant: the 2D main layer in the global fields, the 3D main layer in the
 * shape fields and the 3D background layer in the current fields. initEgl builds a set, picks its
 * config with chooseBestConfig and binds it; makeLayerCurrent binds one again and releaseLayer
 * tears one down. For the 2D layer, initEgl blocks in waitForSurface until surfaceCreated sets
 * surfaceState to 1 and calls wakeWaiters. The SurfaceHolder callbacks pass surface creation, size
 * changes and destruction to the native side through libIO, on either the useLibIo path or the
 * OpenGL allocate/release path, and poll its status codes until it answers.
 */
package garlera.applications.allmakers;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class OpenGlLayerClass extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * EGL objects of the 2D main layer; a non-null globalEgl marks the layer as built, and initEgl
     * and releaseLayer test it that way.
     */
    public EGL10 globalEgl = null;
    public EGLDisplay globalDisplay = null;
    public EGLSurface globalSurface = null;

    public EGLContext globalContext = null;
    /**
     * Config picked for the 2D main layer; releaseLayer does not clear it.
     */
    public EGLConfig chosenConfig = null;
    /**
     * EGL objects of the 3D main layer; a non-null shapeEgl marks it as built.
     */
    public EGL10 shapeEgl = null;
    public EGLDisplay shapeDisplay = null;
    public EGLSurface shapeSurface = null;
    public EGLContext shapeContext = null;
    public EGLConfig shapeConfig = null;

    /**
     * EGL objects of the 3D background layer; a non-null currentEgl marks it as built.
     */
    public EGL10 currentEgl = null;
    public EGLDisplay currentDisplay = null;
    public EGLSurface currentSurface = null;
    public EGLContext currentContext = null;
    public EGLConfig currentConfig = null;

    /**
     * Holder from getHolder(), the window every layer's surface is created on; when it is null,
     * eglState stays at 1 and the 2D layer can't be built.
     */
    public SurfaceHolder surfaceHolder = null;
    public int surfaceState = 0; /* 0 = Surface lost, 1 = Surface created */

    public int eglState = 0; /* 0 = Out of View, 1 = View, no GL, 2 = View, GL, initializing, 3 = View, GL, usable */

    public static boolean defaultUseLibIo; /* initial value of useLibIo for new layers */
    /**
     * Copied from defaultUseLibIo in setupSurfaceHolder; picks which path each surface callback
     * takes.
     */
    public boolean useLibIo = false;

    /**
     * Both constructors register the surface callbacks through setupSurfaceHolder.
     */
    public OpenGlLayerClass(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupSurfaceHolder();
    }

    /**
     * Reads one config attribute through a one-element array and returns defaultValue when the
     * query fails, so chooseBestConfig treats unreadable sizes as 0.
     */
    private int getConfigAttribOr(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
        int[] value = new int[1];
        if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
            return value[0];
        }
        return defaultValue;
    }

    /**
     * Binds the given layer's surface and context to the calling thread; an unknown layer, or one
     * not built yet, is ignored.
     */
    public void makeLayerCurrent(int layer) {
        if (layer == MainGarleRaClass.OGLCONTEXT_2D_MAIN && globalEgl != null) {
            globalEgl.eglMakeCurrent(globalDisplay, globalSurface, globalSurface, globalContext);
        } else if (layer == MainGarleRaClass.OGLCONTEXT_3D_MAIN && shapeEgl != null) {
            shapeEgl.eglMakeCurrent(shapeDisplay, shapeSurface, shapeSurface, shapeContext);
        } else if (layer == MainGarleRaClass.OGLCONTEXT_3D_BACKGROUND && currentEgl != null) {
            currentEgl.eglMakeCurrent(currentDisplay, currentSurface, currentSurface, currentContext);
        }
    }

    /**
     * Tears down one layer and clears its EGL field, so initEgl will build it again.
     */
    public void releaseLayer(int layer) {
        if (layer == MainGarleRaClass.OGLCONTEXT_2D_MAIN) {
            if (globalEgl != null) {
                // Unbinds first, so the surface and context are no longer current when they are
                // destroyed.
                globalEgl.eglMakeCurrent(globalDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                if (globalSurface != null) {
                    globalEgl.eglDestroySurface(globalDisplay, globalSurface);
                    globalSurface = null;
                }
                if (globalContext != null) {
                    globalEgl.eglDestroyContext(globalDisplay, globalContext);
                    globalContext = null;
                }
                globalEgl.eglTerminate(globalDisplay);
                globalEgl = null;
            }
            // Resets eglState even when nothing was built; with a holder it returns to 2, the
            // state initEgl needs before it builds the 2D layer.
            if (surfaceHolder != null) {
                eglState = 2;
            } else {
                eglState = 1;
            }
        } else if (layer == MainGarleRaClass.OGLCONTEXT_3D_MAIN && shapeEgl != null) {
            // Binds the 2D layer before this layer's objects are destroyed, so the destroyed
            // context is not the one left current; this expects globalEgl to be non-null.
            globalEgl.eglMakeCurrent(globalDisplay, globalSurface, globalSurface, globalContext);
            if (shapeSurface != null) {
                shapeEgl.eglDestroySurface(shapeDisplay, shapeSurface);
                shapeSurface = null;
            }
            if (shapeContext != null) {
                shapeEgl.eglDestroyContext(shapeDisplay, shapeContext);
                shapeContext = null;
            }
            shapeEgl.eglTerminate(shapeDisplay);
            shapeEgl = null;
        } else if (layer == MainGarleRaClass.OGLCONTEXT_3D_BACKGROUND && currentEgl != null) {
            // Same order as for the 3D main layer.
            globalEgl.eglMakeCurrent(globalDisplay, globalSurface, globalSurface, globalContext);
            if (currentSurface != null) {
                currentEgl.eglDestroySurface(currentDisplay, currentSurface);
                currentSurface = null;
            }
            if (currentContext != null) {
                currentEgl.eglDestroyContext(currentDisplay, currentContext);
                currentContext = null;
            }
            currentEgl.eglTerminate(currentDisplay);
            currentEgl = null;
        }
    }

    /**
     * Scans the configs that support window surfaces and have at least 4 bits in each of RGBA, and
     * keeps a running best; it returns early on an exact 8888 match with depth equal to minDepth
     * and no stencil, and returns null if no config qualifies.
     */
    public EGLConfig chooseBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs, int minDepth) {
        EGLConfig best = null;
        int bestDepth = 0;
        int bestRed = 0;
        int bestGreen = 0;
        int bestBlue = 0;
        int bestAlpha = 0;
        int bestStencil = 0;
        for (EGLConfig candidate : configs) {
            int depth = getConfigAttribOr(egl, display, candidate, EGL10.EGL_DEPTH_SIZE, 0);
            int stencil = getConfigAttribOr(egl, display, candidate, EGL10.EGL_STENCIL_SIZE, 0);
            // only configs usable for window surfaces
            if ((getConfigAttribOr(egl, display, candidate, EGL10.EGL_SURFACE_TYPE, 0) & EGL10.EGL_WINDOW_BIT) != 0) {
                int red = getConfigAttribOr(egl, display, candidate, EGL10.EGL_RED_SIZE, 0);
                int green = getConfigAttribOr(egl, display, candidate, EGL10.EGL_GREEN_SIZE, 0);
                int blue = getConfigAttribOr(egl, display, candidate, EGL10.EGL_BLUE_SIZE, 0);
                int alpha = getConfigAttribOr(egl, display, candidate, EGL10.EGL_ALPHA_SIZE, 0);
                if (red >= 4 && green >= 4 && blue >= 4 && alpha >= 4) {
                    // Once a best exists, a candidate is compared only if the best already meets
                    // minDepth or the candidate is no deeper; otherwise a deeper candidate
                    // replaces a best that lacks the depth.
                    if (best != null && (bestDepth >= minDepth || depth <= bestDepth)) {
                        if (bestRed >= 8 && bestGreen >= 8 && bestBlue >= 8 && bestAlpha >= 8) {
                            // best already has 8 bits per channel: only take smaller 8+ bit configs
                            if (!(red >= 8 && green >= 8 && blue >= 8 && alpha >= 8 && depth >= minDepth
                                    && red <= bestRed && green <= bestGreen && blue <= bestBlue && alpha <= bestAlpha)) {
                                continue;
                            }
                            // Skips the candidate unless it has fewer colour bits in total, a
                            // shallower depth, or the same depth with a smaller stencil. Example
                            // with minDepth 16: best 8888 with depth 24 and stencil 8, candidate
                            // 8888 with depth 16 and stencil 0; 32 >= 32 but 16 < 24, so it is not
                            // skipped, and the next test returns it.
                            if (red + green + blue + alpha >= bestRed + bestGreen + bestBlue + bestAlpha && depth >= bestDepth
                                    && (depth != bestDepth || stencil >= bestStencil)) {
                                continue;
                            }
                            if (red == 8 && green == 8 && blue == 8 && alpha == 8 && depth == minDepth && stencil == 0) {
                                return candidate;
                            }
                        } else if (red < bestRed || green < bestGreen || blue < bestBlue || alpha < bestAlpha || depth < minDepth
                                || red + green + blue + alpha <= bestRed + bestGreen + bestBlue + bestAlpha && depth >= bestDepth) {
                            continue;
                        }
                    }
                    bestAlpha = alpha;
                    bestRed = red;
                    bestDepth = depth;
                    bestGreen = green;
                    bestBlue = blue;
                    bestStencil = stencil;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * With a holder present, eglState 2 lets initEgl build the 2D layer once surfaceCreated has
     * run; the callbacks are registered last.
     */
    public void setupSurfaceHolder() {
        SurfaceHolder holder = getHolder();
        this.surfaceHolder = holder;
        if (holder == null) {
            this.eglState = 1;
            return;
        }
        this.useLibIo = defaultUseLibIo;
        this.eglState = 2;
        holder.setFormat(PixelFormat.OPAQUE);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        this.surfaceHolder.addCallback(this);
    }

    /**
     * Builds and binds the EGL set for one layer; returns true if the layer exists afterwards,
     * including when it was already built.
     */
    public boolean initEgl(int layer) {
        // Index 1 may be raised to the ES3 bit below; the three trailing EGL_NONE entries leave
        // room for one more pair with a terminator still behind it.
        int[] configSpec = {EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_NONE, EGL10.EGL_NONE, EGL10.EGL_NONE};
        int minDepth = 16;
        AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW, "InitEgl");
        if (layer == MainGarleRaClass.OGLCONTEXT_2D_MAIN) {
            if (this.globalEgl != null) {
                return true;
            }
        } else if (layer == MainGarleRaClass.OGLCONTEXT_3D_MAIN) {
            if (this.shapeEgl != null) {
                return true;
            }
        } else {
            // Any other layer value is refused here.
            if (layer != MainGarleRaClass.OGLCONTEXT_3D_BACKGROUND) {
                return false;
            }
            if (this.currentEgl != null) {
                return true;
            }
        }
        // Only the 2D layer waits for the surface; waitForSurface can return on a destroy
        // notification or an interrupt, so surfaceState is checked again.
        if (layer == MainGarleRaClass.OGLCONTEXT_2D_MAIN) {
            if (this.eglState != 2) {
                return false;
            }
            waitForSurface();
            if (this.surfaceState != 1) {
                return false;
            }
        }
        EGL10 egl = (EGL10) EGLContext.getEGL();
        if (egl == null) {
            return false;
        }
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == null) {
            return false;
        }
        // The version numbers written to the array are not read.
        egl.eglInitialize(display, new int[2]);
        if ((MainGarleRaClass.buildType & MainGarleRaClass.BUILDJAVAFLAG_OGL3PLUS) != 0) {
            configSpec[1] = EGLExt.EGL_OPENGL_ES3_BIT_KHR;
        }
        // Worked example: the scan stops at index 8, the first EGL_NONE, writes EGL_DEPTH_SIZE and
        // 16 into indexes 8 and 9, and index 10 stays EGL_NONE as the end marker.
        if (layer != MainGarleRaClass.OGLCONTEXT_2D_MAIN || (MainGarleRaClass.buildType & MainGarleRaClass.BUILDJAVAFLAG_DXOGL) != 0) {
            // append a 16 bit depth buffer request at the first free slot
            int index = 0;
            while (configSpec[index] != EGL10.EGL_NONE) {
                index++;
            }
            configSpec[index] = EGL10.EGL_DEPTH_SIZE;
            configSpec[index + 1] = 16;
        } else {
            // A 2D layer without DXOGL asks for no depth buffer, so any depth passes
            // chooseBestConfig.
            minDepth = 0;
        }
        int[] configCountOut = new int[1];
        // The first call, with a null array, only counts the matches; the second fills an array of
        // that size.
        egl.eglChooseConfig(display, configSpec, null, 0, configCountOut);
        int configCount = configCountOut[0];
        if (configCount == 0) {
            return false;
        }
        EGLConfig[] configs = new EGLConfig[configCount];
        egl.eglChooseConfig(display, configSpec, configs, configCount, configCountOut);
        EGLConfig config = chooseBestConfig(egl, display, configs, minDepth);
        if (config == null) {
            return false;
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGLExt.EGL_CONTEXT_MINOR_VERSION_KHR, 0, EGL10.EGL_NONE};
        // For a 2D layer without OGL3PLUS, version 2 is requested, and EGL_NONE at index 2 ends
        // the list before the minor-version pair.
        if (layer == MainGarleRaClass.OGLCONTEXT_2D_MAIN && (MainGarleRaClass.buildType & MainGarleRaClass.BUILDJAVAFLAG_OGL3PLUS) == 0) {
            contextAttribs[1] = 2;
            contextAttribs[2] = EGL10.EGL_NONE;
        }
        EGLSurface surface = null;
        try {
            // An IllegalArgumentException from surface creation becomes a false return.
            surface = egl.eglCreateWindowSurface(display, config, this.surfaceHolder, null);
        } catch (IllegalArgumentException ignored) {
        }
        if (surface == null) {
            return false;
        }
        // EGL_NO_CONTEXT means this context shares objects with no other layer.
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttribs);
        if (context == null) {
            return false;
        }
        egl.eglMakeCurrent(display, surface, surface, context);
        if (layer == MainGarleRaClass.OGLCONTEXT_2D_MAIN) {
            this.globalEgl = egl;
            this.globalDisplay = display;
            this.globalSurface = surface;
            this.globalContext = context;
            this.chosenConfig = config;
            // eglState 3 marks the 2D layer usable.
            this.eglState = 3;
        } else if (layer == MainGarleRaClass.OGLCONTEXT_3D_MAIN) {
            this.shapeEgl = egl;
            this.shapeDisplay = display;
            this.shapeSurface = surface;
            this.shapeContext = context;
            this.shapeConfig = config;
        } else if (layer != MainGarleRaClass.OGLCONTEXT_3D_BACKGROUND) {
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
            return false;
        } else {
            this.currentEgl = egl;
            this.currentDisplay = display;
            this.currentSurface = surface;
            this.currentContext = context;
            this.currentConfig = config;
        }
        return true;
    }

    public synchronized void wakeWaiters() {
        notifyAll();
    }

    /**
     * Waits once, without a loop, on this view's monitor; a notify from surfaceCreated or
     * surfaceDestroyed, or an interrupt, ends the wait, so callers recheck surfaceState.
     */
    public synchronized void waitForSurface() {
        if (this.surfaceState != 1) {
            try {
                wait();
            } catch (InterruptedException ignored) {
                return;
            }
        }
    }

    /**
     * Tells the view system the drawing has no overlapping parts, so alpha need not be composed
     * offscreen.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW, "oglSurfaceChanged");
        if (this.useLibIo) {
            if (width > 0 && height > 0) {
                // Packs the size as two 4-byte words, width at offset 0 and height at offset 4;
                // for 1080 by 1920, bytes 0-3 hold 1080 and bytes 4-7 hold 1920. Sizes of zero or
                // less are not sent.
                byte[] sizeData = new byte[8];
                MainGarleRaClass.putDword(sizeData, 0, width);
                MainGarleRaClass.putDword(sizeData, 4, height);
                MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_CFT_FRAME_SIZE, 8, sizeData);
            }
        } else if (!MainGarleRaClass.javaQuitRequest) {
            FrameGarleRaClass.requestResize(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW, "oglSurfaceCreated");
        // In FS28064 builds the whole callback is skipped while pausingFlag is set, so
        // surfaceState stays 0 and no waiter is woken.
        if ((MainGarleRaClass.buildType & MainGarleRaClass.BUILDJAVAFLAG_FS28064) == 0 || !MainGarleRaClass.pausingFlag) {
            this.surfaceState = 1;
            wakeWaiters();
            if (this.useLibIo) {
                MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SYSTEM_OGLEXT_ALLOCATE, 0, null);
                return;
            }
            // Marks the Java side as ready; the native allocation below runs only after the first
            // full start.
            MainGarleRaClass.openGlInitialized |= MainGarleRaClass.OGI_JPART;
            if (!MainGarleRaClass.javaQuitRequest && (MainGarleRaClass.openGlInitialized & MainGarleRaClass.OGI_FIRSTFULLWASMADE) != 0) {
                int libIoResult;
                MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SYSTEM_OPENGL_ALLOCATE, 0, null);
                // Polls until status 0; status 3 ends the program through endit and skips the
                // clipboard step.
                do {
                    libIoResult = MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SYSTEM_OPENGL_STATUS, 0, null);
                    if (libIoResult == 3) {
                        MainGarleRaClass.endit(0, 61);
                        return;
                    }
                } while (libIoResult != 0);
                if (MainGarleRaClass.bLateResume) {
                    MainGarleRaClass.bLateResume = false;
                    MainGarleRaClass.ResumeKernel();
                }
            }
            if (MainGarleRaClass.cbListener != null) {
                // Only on Android 10 and later is the listener called directly; on every version
                // it is flagged to check the clipboard again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MainGarleRaClass.cbListener.onPrimaryClipChanged();
                }
                MainGarleRaClass.cbListener.checkClipContent = true;
            }
        }
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW, "oglSurfaceDestroyed");
        // Set and broadcast first, so an initEgl blocked in waitForSurface wakes and sees that the
        // surface is gone.
        this.surfaceState = 0;
        wakeWaiters();
        if (this.useLibIo) {
            // The holder's surface must not be used after this callback returns, so the callback
            // spins until the library reports the release as done before the 2D layer is
            // destroyed.
            MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SYSTEM_OGLEXT_RELEASE, 0, null);
            // busy-wait until the library reports state 3
            while (MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SYSTEM_OGLEXT_STATUS, 0, null) != 3) {
            }
            releaseLayer(MainGarleRaClass.OGLCONTEXT_2D_MAIN);
        } else if (!MainGarleRaClass.javaQuitRequest) {
            MainGarleRaClass.frameView.invalidate();
            if ((MainGarleRaClass.openGlInitialized & MainGarleRaClass.OGI_FIRSTFULLWASMADE) != 0) {
                // In FS28064 builds a pending late resume is cancelled instead of pausing the
                // kernel.
                if ((MainGarleRaClass.buildType & MainGarleRaClass.BUILDJAVAFLAG_FS28064) != 0) {
                    if (MainGarleRaClass.bLateResume) {
                        MainGarleRaClass.bLateResume = false;
                    } else {
                        MainGarleRaClass.PauseKernel(false);
                    }
                }
                // The lock request level is raised around the release and its status poll, which
                // spins until status 0.
                AndroidVersionClass.setLockRequestLevel(MainGarleRaClass.LOCKREQUEST_DIALOG, true);
                MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SYSTEM_OPENGL_RELEASE, 0, null);
                while (MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SYSTEM_OPENGL_STATUS, 0, null) != 0) {
                }
                AndroidVersionClass.setLockRequestLevel(MainGarleRaClass.LOCKREQUEST_DANGEROUS, false);
            }
        }
    }

    public OpenGlLayerClass(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setupSurfaceHolder();
    }
}
