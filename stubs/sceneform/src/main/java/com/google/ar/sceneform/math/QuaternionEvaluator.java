// Stands in for Sceneform's QuaternionEvaluator (not served): animator steps along the shortest arc (slerp).
package com.google.ar.sceneform.math;

import android.animation.TypeEvaluator;

public class QuaternionEvaluator implements TypeEvaluator<Quaternion> {
    @Override
    public Quaternion evaluate(float fraction, Quaternion startValue, Quaternion endValue) {
        Quaternion a = startValue.normalized();
        Quaternion b = endValue.normalized();
        float dot = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
        if (dot < 0f) {
            b = new Quaternion(-b.x, -b.y, -b.z, -b.w);
            dot = -dot;
        }
        float wa = 1f - fraction;
        float wb = fraction;
        if (dot < 0.9995f) {
            double theta = Math.acos(dot);
            double sin = Math.sin(theta);
            wa = (float) (Math.sin((1f - fraction) * theta) / sin);
            wb = (float) (Math.sin(fraction * theta) / sin);
        }
        return new Quaternion(wa * a.x + wb * b.x, wa * a.y + wb * b.y, wa * a.z + wb * b.z, wa * a.w + wb * b.w)
                .normalized();
    }
}
