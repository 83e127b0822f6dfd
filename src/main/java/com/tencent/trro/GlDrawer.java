/*
 * The constructor compiles the shader program once and caches its attribute and uniform locations.
 * createTexture makes the OES texture that an image producer writes into. Each draw binds a
 * texture, uploads the stored MVP matrix and the caller's texture matrix, and draws a two-triangle
 * strip. release deletes the program and any texture created here.
 */
package com.tencent.trro;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Draws an external (OES) texture on a full-viewport quad with OpenGL ES 2. Must be created, used
 * and released on a thread whose GL context is current.
 */
public class GlDrawer {
    /**
     * Positions are transformed by the MVP matrix, and texture coordinates by the texture matrix,
     * keeping only x and y.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * The extension directive must come before any use of samplerExternalOES, which external
     * textures need in place of sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Four clip-space corners in strip order: bottom-left, bottom-right, top-left, top-right.
     * Spanning -1 to 1 makes the quad fill the viewport.
     */
    private static final FloatBuffer VERTICES = GlUtil.toFloatBuffer(new float[]{
            -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    /**
     * Paired one-to-one with VERTICES, mapping the full 0..1 texture range onto the quad.
     */
    private static final FloatBuffer TEX_COORDS = GlUtil.toFloatBuffer(new float[]{
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    /**
     * Starts as identity, so draw works before setTexMatrix is ever called.
     */
    public final float[] mvpMatrix = new float[16];
    public int program;
    public int textureId;
    public final int mvpMatrixLoc;
    public final int texMatrixLoc;
    public final int positionLoc;
    public final int textureCoordLoc;

    public GlDrawer() {
        Matrix.setIdentityM(mvpMatrix, 0);
        program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // createProgram returns 0 on failure, and every location lookup below would be meaningless
        // without a program.
        if (program == 0) {
            throw new RuntimeException("Unable to create program");
        }
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        GlUtil.checkLocation(positionLoc, "aPosition");
        textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GlUtil.checkLocation(textureCoordLoc, "aTextureCoord");
        mvpMatrixLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlUtil.checkLocation(mvpMatrixLoc, "uMVPMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
        GlUtil.checkLocation(texMatrixLoc, "uTexMatrix");
    }

    /**
     * Creates an external texture and returns its name; release deletes it.
     */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
        return textureId;
    }

    /**
     * Sets the vertex matrix that draw uses.
     */
    public void setTexMatrix(float[] mvp) {
        // Copies exactly 16 floats, so later changes to the caller's array don't affect draws. An
        // array shorter than 16 throws.
        System.arraycopy(mvp, 0, mvpMatrix, 0, mvpMatrix.length);
    }

    public void draw(int textureId, float[] texMatrix) {
        drawFrame(textureId, mvpMatrix, texMatrix);
    }

    /**
     * Sets up and clears all program, texture and attribute state within the call, so callers can
     * pass any texture name and matrices per frame.
     */
    public void drawFrame(int textureId, float[] mvp, float[] texMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        // Two floats per vertex with an 8-byte stride, which is 2 floats of 4 bytes each, packed
        // tightly.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, VERTICES);
        GLES20.glEnableVertexAttribArray(textureCoordLoc);
        GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, TEX_COORDS);
        // Four vertices as a triangle strip make two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the arrays and unbinding the texture and program afterwards keeps this
        // drawer's state from leaking into other GL code on the same context.
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(textureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Resets both names to 0, so a second call deletes no texture again.
     */
    public void release() {
        GLES20.glDeleteProgram(program);
        program = 0;
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
