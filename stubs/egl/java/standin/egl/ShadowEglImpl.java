/*
 * Stand-in for the device's EGL (the GPU driver, which the host doesn't have): a Robolectric
 * shadow of com.google.android.gles_jni.EGLImpl, the EGL10 that EGLContext.getEGL() returns.
 * Robolectric stubs its natives to 0/false; this shadow gives one display, one config
 * (RGBA 8888, depth 16, window surfaces), contexts and window surfaces as handles, so that
 * OpenGlLayerClass can init, make current, swap and release. It draws nothing.
 * Registered in src/test/resources/robolectric.properties (shadows=).
 */
package standin.egl;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;
import java.util.concurrent.atomic.AtomicLong;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEglImpl {
    private static final AtomicLong handles = new AtomicLong(1);
    private static final EGLDisplay display = new EGLDisplayImpl(handles.getAndIncrement());
    private static final EGLConfig config = (EGLConfig) ReflectionHelpers.callConstructor(
            ReflectionHelpers.loadClass(ShadowEglImpl.class.getClassLoader(), "com.google.android.gles_jni.EGLConfigImpl"),
            ClassParameter.from(long.class, handles.getAndIncrement()));

    @Implementation
    protected EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return display;
    }

    @Implementation
    protected boolean eglInitialize(EGLDisplay d, int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return d == display;
    }

    @Implementation
    protected boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        if (configs != null && size > 0)
            configs[0] = config;
        count[0] = 1;
        return d == display;
    }

    @Implementation
    protected boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) {
        return eglChooseConfig(d, null, configs, size, count);
    }

    @Implementation
    protected boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
        switch (attribute) {
            case EGL10.EGL_RED_SIZE: case EGL10.EGL_GREEN_SIZE: case EGL10.EGL_BLUE_SIZE: case EGL10.EGL_ALPHA_SIZE:
                value[0] = 8; return true;
            case EGL10.EGL_DEPTH_SIZE: value[0] = 16; return true;
            case EGL10.EGL_STENCIL_SIZE: value[0] = 0; return true;
            case EGL10.EGL_SURFACE_TYPE: value[0] = EGL10.EGL_WINDOW_BIT; return true;
            case EGL10.EGL_RENDERABLE_TYPE: value[0] = 4 | 64; return true; // ES2 | ES3
            default: return false;
        }
    }

    @Implementation
    protected EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) {
        return new EGLContextImpl(handles.getAndIncrement());
    }

    @Implementation
    protected EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object nativeWindow, int[] attribs) {
        if (nativeWindow == null)
            throw new IllegalArgumentException("no native window");
        return new EGLSurfaceImpl(handles.getAndIncrement());
    }

    @Implementation
    protected EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) {
        return new EGLSurfaceImpl(handles.getAndIncrement());
    }

    @Implementation
    protected boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    @Implementation
    protected boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) {
        return true;
    }

    @Implementation
    protected boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) {
        return true;
    }

    @Implementation
    protected boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
        return true;
    }

    @Implementation
    protected boolean eglTerminate(EGLDisplay d) {
        return true;
    }

    @Implementation
    protected int eglGetError() {
        return EGL10.EGL_SUCCESS;
    }
}
