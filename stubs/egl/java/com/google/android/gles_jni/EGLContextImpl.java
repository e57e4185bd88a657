/*
 * Stand-in for the device's EGL (see javax.microedition.khronos.egl.EGLContext in stubs/egl), in
 * place of android-all's EGLContextImpl (same API; this copy comes first on the test class
 * path). android-all's EGL10 makes EGL_NO_CONTEXT an EGLContextImpl, whose GLImpl needs the
 * device's GL library (UnsatisfiedLinkError on the host). This one has no GL: nothing is drawn.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && getClass() == o.getClass() && mEGLContext == ((EGLContextImpl) o).mEGLContext;
    }

    @Override
    public int hashCode() {
        return 31 * 17 + (int) (mEGLContext ^ (mEGLContext >>> 32));
    }
}
