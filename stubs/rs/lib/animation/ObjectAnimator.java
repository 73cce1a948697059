// Stand-in for the engine's object animator, a copy of android.animation.ObjectAnimator: sets a float property (setX...) of any object; one value animates from the property's current value.
package rs.lib.animation;

import android.animation.ValueAnimator;

import java.lang.reflect.Method;

public class ObjectAnimator extends Animator {
    private final Object myTarget;
    private final Method myGetter;
    private final Method mySetter;
    private float[] myValues;

    /**
     * Both getX() and setX(float) must exist or this throws IllegalArgumentException;
     * android.animation.ObjectAnimator only logs a missing accessor and needs the getter only when
     * given one value.
     */
    private ObjectAnimator(Object target, String property) {
        myTarget = target;
        String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            myGetter = target.getClass().getMethod("get" + name);
            mySetter = target.getClass().getMethod("set" + name, float.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static ObjectAnimator ofFloat(Object target, String property, float[] values) {
        ObjectAnimator a = new ObjectAnimator(target, property);
        a.myValues = values;
        return a;
    }

    public void setFloatValues(float[] values) {
        myValues = values;
    }

    @Override
    protected ValueAnimator create() {
        float[] values = myValues;
        if (values.length == 1) values = new float[] {(Float) call(myGetter), values[0]};
        ValueAnimator a = ValueAnimator.ofFloat(values);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                call(mySetter, animation.getAnimatedValue());
            }
        });
        return a;
    }

    private Object call(Method m, Object... args) {
        try {
            return m.invoke(myTarget, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
