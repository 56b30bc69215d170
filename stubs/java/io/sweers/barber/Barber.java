// Stand-in for io.sweers.barber:barber (Barber, by Zac Sweers), which no registry here serves.
// Like the library, Barber.style() finds the generated "<Class>$$Barbershop" for the target's class
// (or the nearest superclass that has one) and lets it read the styled attributes into the target.
package io.sweers.barber;

import android.util.AttributeSet;

import java.util.LinkedHashMap;
import java.util.Map;

public class Barber {

    /** Implemented by the generated $$Barbershop classes. */
    public interface IBarbershop<T> {
        void style(T target, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes);
    }

    private static final String SUFFIX = "$$Barbershop";

    private static final IBarbershop<Object> NO_OP = new IBarbershop<Object>() {
        @Override
        public void style(Object target, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes) {
        }
    };

    private static final Map<Class<?>, IBarbershop<Object>> BARBERSHOPS = new LinkedHashMap<>();

    public static void style(Object target, AttributeSet attrs, int[] styleable) {
        style(target, attrs, styleable, 0, 0);
    }

    public static void style(Object target, AttributeSet attrs, int[] styleable, int defStyleAttr) {
        style(target, attrs, styleable, defStyleAttr, 0);
    }

    public static void style(Object target, AttributeSet attrs, int[] styleable, int defStyleAttr, int defStyleRes) {
        findBarbershopForClass(target.getClass()).style(target, attrs, styleable, defStyleAttr, defStyleRes);
    }

    @SuppressWarnings("unchecked")
    private static synchronized IBarbershop<Object> findBarbershopForClass(Class<?> cls) {
        IBarbershop<Object> barbershop = BARBERSHOPS.get(cls);
        if (barbershop != null) {
            return barbershop;
        }
        String name = cls.getName();
        if (name.startsWith("android.") || name.startsWith("java.")) {
            return NO_OP;
        }
        try {
            Class<?> shopClass = Class.forName(name + SUFFIX, true, cls.getClassLoader());
            barbershop = (IBarbershop<Object>) shopClass.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            Class<?> superclass = cls.getSuperclass();
            barbershop = superclass == null ? NO_OP : findBarbershopForClass(superclass);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to create barbershop for " + name, e);
        }
        BARBERSHOPS.put(cls, barbershop);
        return barbershop;
    }
}
