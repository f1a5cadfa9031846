/*
 * Keeps a 4x4 transform as 16 floats in column-major order, as OpenGL expects. Translate, rotate
 * and the projection calls each apply their new transform to the right of the current one. A new
 * instance starts as all zeros, so loadIdentity must run before the transforms give a usable
 * result. getBuffer copies the current values into a native-order direct buffer for passing to GL.
 */
package app.matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Matrix4 {
    
    private float[] matrix = new float[16];
    private FloatBuffer buffer;
    
    public Matrix4() {
        // The 64 bytes hold 16 four-byte floats; direct allocation in native byte order is the
        // form GL buffer arguments take.
        buffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
    
    public void translate(float x, float y, float z) {
        // Post-multiplies by a translation in place: the new column 3 is the old column 3 plus the
        // first three columns scaled by x, y and z.
        matrix[12] += matrix[0] * x + matrix[4] * y + matrix[8] * z;
        matrix[13] += matrix[1] * x + matrix[5] * y + matrix[9] * z;
        matrix[14] += matrix[2] * x + matrix[6] * y + matrix[10] * z;
        matrix[15] += matrix[3] * x + matrix[7] * y + matrix[11] * z;
    }
    
    public void perspective(float fovy, float aspect, float zNear, float zFar) {
        // fovy is in degrees, and fovy / 360 * PI is half that angle in radians; for example, fovy
        // 90, zNear 1 and aspect 1.5 give top = 1 and right = 1.5.
        float top = zNear * (float) Math.tan((double) fovy / 360 * Math.PI);
        
        float right = top * aspect;
        
        frustum(-right, right, -top, top, zNear, zFar);
    }
    
    public void frustum(float left, float right, float bottom, float top, float near, float far) {
        final float dX = right - left;
        final float dY = top - bottom;
        final float dZ = far - near;
        float frustum[] = new float[16];
        
        // Invalid planes return early and leave the matrix unchanged without any error.
        if(near <= 0 || far <= 0 || dX <= 0 || dY <= 0 || dZ <= 0) {
            return;
        }
        
        // Continuing that example, near 1, a width of 3 and a height of 2 give frustum[0] = 2/3
        // and frustum[5] = 1.
        frustum[0] = 2 * near / dX;
        frustum[1] = frustum[2] = frustum[3] = 0;
        frustum[5] = 2 * near / dY;
        frustum[4] = frustum[6] = frustum[7] = 0;
        frustum[8] = (right + left) / dX;
        frustum[9] = (top + bottom) / dY;
        frustum[10] = -(near + far) / dZ;
        frustum[11] = -1;
        frustum[14] = -2 * near * far / dZ;
        frustum[15] = frustum[12] = frustum[13] = 0;
        
        multiply(frustum, matrix);
    }
    
    /**
     * Read as column-major matrices, the stored result is rhs times lhs, so passing the new
     * transform as lhs applies it after the current matrix. The result replaces the matrix array,
     * so an array returned earlier by getMatrix stops tracking it, while translate and
     * loadIdentity change the array in place.
     */
    public void multiply(float[] lhs, float[] rhs) {
        float[] m = new float[16];
        
        for(int i = 0; i < 4; ++i) {
            final int n = i * 4;

            m[n + 0] = lhs[n + 0] * rhs[0] + lhs[n + 1] * rhs[4] + lhs[n + 2] * rhs[8] + lhs[n + 3] * rhs[12];
            m[n + 1] = lhs[n + 0] * rhs[1] + lhs[n + 1] * rhs[5] + lhs[n + 2] * rhs[9] + lhs[n + 3] * rhs[13];
            m[n + 2] = lhs[n + 0] * rhs[2] + lhs[n + 1] * rhs[6] + lhs[n + 2] * rhs[10] + lhs[n + 3] * rhs[14];
            m[n + 3] = lhs[n + 0] * rhs[3] + lhs[n + 1] * rhs[7] + lhs[n + 2] * rhs[11] + lhs[n + 3] * rhs[15];
        }
        
        this.matrix = m;
    }
    
    public float[] getMatrix() {
        return matrix;
    }
    
    public FloatBuffer getBuffer() {
        // The rewind is required: otherwise the next put would start at position 16 and overflow,
        // and GL reads from the current position.
        buffer.put(matrix).position(0);
        return buffer;
    }
    
    public void rotate(float angle, float x, float y, float z) {
        
        // angle is in degrees and the axis is normalised first; a zero-length axis leaves the
        // matrix unchanged.
        float scale = (float) Math.sqrt((x * x) + (y * y) + (z * z));
        float sina = (float) Math.sin(angle * Math.PI / 180);
        float cosa = (float) Math.cos(angle * Math.PI / 180);
        
        if(scale > 0) {
            float[] rotation = new float[16];
            
            x /= scale;
            y /= scale;
            z /= scale;
            
            float xx = x * x;
            float yy = y * y;
            float zz = z * z;
            float xy = x * y;
            float yz = y * z;
            float zx = z * x;
            float xs = x * sina;
            float ys = y * sina;
            float zs = z * sina;
            float ct = 1 - cosa;
            
            // These are the standard axis-angle rotation terms, laid out column by column with no
            // translation and w = 1.
            rotation[0] = xx * ct + cosa;
            rotation[1] = xy * ct + zs;
            rotation[2] = zx * ct - ys;
            rotation[3] = 0;
            
            rotation[4] = xy * ct - zs;
            rotation[5] = yy * ct + cosa;
            rotation[6] = yz * ct + xs;
            rotation[7] = 0;
            
            rotation[8] = zx * ct + ys;
            rotation[9] = yz * ct - xs;
            rotation[10] = zz * ct + cosa;
            rotation[11] = 0;
            
            rotation[12] = 0;
            rotation[13] = 0;
            rotation[14] = 0;
            rotation[15] = 1;
            
            multiply(rotation, matrix);
        }
    }
    
    public void loadIdentity() {
        
        for(int i = 0; i < 16; ++i) {
            matrix[i] = 0;
        }
        
        matrix[0] = 1;
        matrix[5] = 1;
        matrix[10] = 1;
        matrix[15] = 1;
    }
}
