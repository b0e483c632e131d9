package com.prirovik.common.ui.effect;

import android.opengl.GLSurfaceView;

/**
 * easy shader for OpenGL effect
 */
public interface ShaderInterface {
    /**
     * Supplies the effect's shader as a string for the given GL surface.
     */
    String getShader(GLSurfaceView glsurface);
}
