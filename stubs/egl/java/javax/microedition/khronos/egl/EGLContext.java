/*
 * Stand-in for the device's EGL (the GPU driver, which the host doesn't have), in place of
 * android-all's javax.microedition.khronos.egl.EGLContext (same API; this copy comes first on
 * the test class path). Robolectric never loads javax.* classes into its sandbox, so it can't
 * shadow the real one, whose EGLImpl then fails with UnsatisfiedLinkError (_nativeClassInit).
 * getEGL() gives an EGL10 with one display, one config (RGBA 8888, depth 16, window and pbuffer
 * surfaces), and contexts and surfaces as handles, so that OpenGlLayerClass can init, make
 * current, swap and release. It draws nothing.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new StandInEgl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    /** The EGL10 of the stand-in. */
    private static final class StandInEgl implements EGL10 {
        private static final EGLDisplay display = new EGLDisplay() {};
        private static final EGLConfig config = new EGLConfig() {};
        /** display, draw, read, context current on each thread */
        private final ThreadLocal<Object[]> current = ThreadLocal.withInitial(() -> new Object[4]);
        private boolean initialized;
        /**
         * One error is shared by all threads, unlike EGL, where each thread has its own last
         * error.
         */
        private int error = EGL_SUCCESS;

        private static final class Context extends EGLContext {
            @Override
            public GL getGL() {
                return null; // no GL: nothing is drawn
            }
        }

        private static final class Surface extends EGLSurface {
        }

        /** Records an error when the check fails, as EGL does. */
        private boolean check(boolean ok, int errorCode) {
            if (!ok)
                error = errorCode;
            return ok;
        }

        private boolean ready(EGLDisplay d) {
            return check(d == display, EGL_BAD_DISPLAY) && check(initialized, EGL_NOT_INITIALIZED);
        }

        @Override
        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return display;
        }

        @Override
        public synchronized boolean eglInitialize(EGLDisplay d, int[] majorMinor) {
            if (!check(d == display, EGL_BAD_DISPLAY))
                return false;
            initialized = true;
            if (majorMinor != null && majorMinor.length >= 2) {
                majorMinor[0] = 1;
                majorMinor[1] = 4;
            }
            return true;
        }

        @Override
        public synchronized boolean eglTerminate(EGLDisplay d) {
            if (!check(d == display, EGL_BAD_DISPLAY))
                return false;
            initialized = false;
            return true;
        }

        @Override
        public synchronized boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
            return eglGetConfigs(d, configs, size, count);
        }

        @Override
        public synchronized boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) {
            if (!ready(d))
                return false;
            if (configs != null && size > 0)
                configs[0] = config;
            if (count != null)
                count[0] = 1;
            return true;
        }

        @Override
        public synchronized boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
            if (!ready(d) || !check(c == config, EGL_BAD_CONFIG))
                return false;
            switch (attribute) {
                case EGL_RED_SIZE: case EGL_GREEN_SIZE: case EGL_BLUE_SIZE: case EGL_ALPHA_SIZE:
                    value[0] = 8; return true;
                case EGL_BUFFER_SIZE: value[0] = 32; return true;
                case EGL_DEPTH_SIZE: value[0] = 16; return true;
                case EGL_STENCIL_SIZE: case EGL_SAMPLES: case EGL_SAMPLE_BUFFERS: value[0] = 0; return true;
                case EGL_SURFACE_TYPE: value[0] = EGL_WINDOW_BIT | EGL_PBUFFER_BIT; return true;
                case EGL_RENDERABLE_TYPE: value[0] = 4 | 64; return true; // OpenGL ES 2 and 3
                default: return check(false, EGL_BAD_ATTRIBUTE);
            }
        }

        @Override
        public synchronized EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) {
            return ready(d) && check(c == config, EGL_BAD_CONFIG) ? new Context() : EGL_NO_CONTEXT;
        }

        @Override
        public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) {
            if (window == null)
                throw new IllegalArgumentException("Make sure the SurfaceView or associated SurfaceHolder has a valid Surface");
            return ready(d) && check(c == config, EGL_BAD_CONFIG) ? new Surface() : EGL_NO_SURFACE;
        }

        @Override
        public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) {
            return ready(d) && check(c == config, EGL_BAD_CONFIG) ? new Surface() : EGL_NO_SURFACE;
        }

        @Override
        public synchronized EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) {
            check(false, EGL_BAD_MATCH); // the config has no pixmap bit
            return EGL_NO_SURFACE;
        }

        @Override
        public synchronized boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
            if (!ready(d))
                return false;
            if (context == EGL_NO_CONTEXT) {
                current.set(new Object[4]);
                return true;
            }
            // A context already current on another thread is not refused, unlike EGL, which gives
            // EGL_BAD_ACCESS.
            if (!check(context instanceof Context, EGL_BAD_CONTEXT)
                    || !check(draw instanceof Surface && read instanceof Surface, EGL_BAD_SURFACE))
                return false;
            current.set(new Object[] {d, draw, read, context});
            return true;
        }

        @Override
        public synchronized boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) {
            return ready(d) && check(surface instanceof Surface, EGL_BAD_SURFACE);
        }

        @Override
        public synchronized boolean eglCopyBuffers(EGLDisplay d, EGLSurface surface, Object pixmap) {
            return ready(d) && check(false, EGL_BAD_NATIVE_PIXMAP);
        }

        @Override
        public synchronized boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) {
            // Nothing is freed: a destroyed surface or context stays usable, unlike EGL, where a
            // destroyed handle that is not current becomes invalid.
            return ready(d) && check(surface instanceof Surface, EGL_BAD_SURFACE);
        }

        @Override
        public synchronized boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
            return ready(d) && check(context instanceof Context, EGL_BAD_CONTEXT);
        }

        @Override
        public EGLContext eglGetCurrentContext() {
            Object c = current.get()[3];
            return c == null ? EGL_NO_CONTEXT : (EGLContext) c;
        }

        @Override
        public EGLDisplay eglGetCurrentDisplay() {
            Object d = current.get()[0];
            return d == null ? EGL_NO_DISPLAY : (EGLDisplay) d;
        }

        @Override
        public EGLSurface eglGetCurrentSurface(int readdraw) {
            Object s = current.get()[readdraw == EGL_READ ? 2 : 1];
            return s == null ? EGL_NO_SURFACE : (EGLSurface) s;
        }

        @Override
        public synchronized int eglGetError() {
            int e = error;
            error = EGL_SUCCESS;
            return e;
        }

        @Override
        public synchronized boolean eglQueryContext(EGLDisplay d, EGLContext context, int attribute, int[] value) {
            if (!ready(d) || !check(context instanceof Context, EGL_BAD_CONTEXT))
                return false;
            if (attribute != EGL_CONFIG_ID)
                return check(false, EGL_BAD_ATTRIBUTE);
            value[0] = 1;
            return true;
        }

        @Override
        public synchronized boolean eglQuerySurface(EGLDisplay d, EGLSurface surface, int attribute, int[] value) {
            if (!ready(d) || !check(surface instanceof Surface, EGL_BAD_SURFACE))
                return false;
            // Only EGL_CONFIG_ID is answered, so EGL_WIDTH, EGL_HEIGHT and the other surface
            // attributes EGL supports give EGL_BAD_ATTRIBUTE here.
            if (attribute != EGL_CONFIG_ID)
                return check(false, EGL_BAD_ATTRIBUTE);
            value[0] = 1;
            return true;
        }

        @Override
        public synchronized String eglQueryString(EGLDisplay d, int name) {
            if (!ready(d))
                return null;
            switch (name) {
                case EGL_VENDOR: return "stand-in";
                case EGL_VERSION: return "1.4 stand-in";
                case EGL_EXTENSIONS: return "";
                default: check(false, EGL_BAD_PARAMETER); return null;
            }
        }

        @Override
        public boolean eglReleaseThread() {
            current.set(new Object[4]);
            return true;
        }

        @Override
        public boolean eglWaitGL() {
            return true;
        }

        @Override
        public boolean eglWaitNative(int engine, Object bindTarget) {
            return true;
        }
    }
}
