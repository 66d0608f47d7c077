/*
 * Computes a 3D rotation matrix for each frame with a Camera. The angle and depth are interpolated
 * from the frame time, and the camera's matrix is read out. Its perspective is then scaled by
 * screen density, and the result is recentred on the pivot. initialize must run before
 * applyTransformation because it creates the camera, and the Animation framework calls them in
 * that order.
 */
package com.solvonex.translator.helper;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view in 3D about an axis through (centerX, centerY), from fromDegrees to toDegrees.
 * depthZ moves the view away from the camera: towards depthZ when reverse is true, back from it
 * otherwise. rotateY picks the vertical axis, else the horizontal one.
 */
public class FlipAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    private final boolean rotateY;
    /**
     * Read once in the constructor, for example 3.0 on a screen with three pixels per dp.
     */
    private final float density;
    private Camera camera;

    public FlipAnimation(Context context, float fromDegrees, float toDegrees, float centerX, float centerY,
                         float depthZ, boolean reverse, boolean rotateY) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
        this.rotateY = rotateY;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear between the two ends, so 0 to 90 degrees at time 0.5 gives 45.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();

        // save and restore bracket this frame's changes, so translation and rotation do not build
        // up from one frame to the next.
        camera.save();
        if (reverse) {
            camera.translate(0.0f, 0.0f, depthZ * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime));
        }
        if (rotateY) {
            camera.rotateY(degrees);
        } else {
            camera.rotateX(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();

        // The camera sits at a fixed distance in pixels, so on dense screens the perspective
        // would be exaggerated. Scaling the perspective terms keeps it the same in dp.
        float[] values = new float[9];
        matrix.getValues(values);
        values[Matrix.MPERSP_0] = values[Matrix.MPERSP_0] / density;
        values[Matrix.MPERSP_1] = values[Matrix.MPERSP_1] / density;
        matrix.setValues(values);

        // preTranslate moves the pivot to the origin before the rotation and postTranslate moves
        // it back, so the view turns about (centerX, centerY) rather than its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
