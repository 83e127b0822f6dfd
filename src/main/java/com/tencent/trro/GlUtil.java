/*
 * Helpers for OpenGL ES 2.0 setup: createProgram compiles a vertex and a fragment shader through
 * compileShader, links them, and returns the program handle, or 0 with the failure logged.
 * checkGlError and checkLocation turn GL failures into RuntimeExceptions, and toFloatBuffer packs
 * vertex data for GL calls.
 */
package com.tencent.trro;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {

    public static void checkLocation(int location, String label) {
        // GL reports an attribute or uniform name that is not active in the program as -1.
        if (location < 0) {
          throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            // The throw leaves the loop on its first pass, so only the first queued error code is
            // reported.
            throw new RuntimeException(op + ":" + error);
        }
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
          return 0;
        }
        int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (pixelShader == 0) {
          GLES20.glDeleteShader(vertexShader);
          return 0;
        }
    
        int program = GLES20.glCreateProgram();
        if (program == 0) {
          Logger.error("EGL", "Could not create program");
        }
        GLES20.glAttachShader(program, vertexShader);
        checkGlError("glAttachShader");
        GLES20.glAttachShader(program, pixelShader);
        checkGlError("glAttachShader");
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
          Logger.error("EGL", GLES20.glGetProgramInfoLog(program));
          GLES20.glDeleteProgram(program);
          program = 0;
        }
        // Shaders attached to a program are only flagged for deletion here, so the linked program
        // stays usable.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(pixelShader);
        return program;
    }

    public static int compileShader(int shaderType, String source) {
        final int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == GLES20.GL_FALSE) {
            Logger.error("EGL", " " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static FloatBuffer toFloatBuffer(float[] a) {
        // Four bytes per float; direct, native-order storage lets GL read the data in place.
        ByteBuffer buffer = ByteBuffer.allocateDirect(a.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.put(a);
        // put advances the position to the end, so it is rewound for readers to start at the first
        // value.
        floatBuffer.position(0);
        return floatBuffer;
    }

}
