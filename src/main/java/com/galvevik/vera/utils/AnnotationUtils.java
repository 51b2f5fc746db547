package com.galvevik.vera.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class AnnotationUtils {

    /**
     * True when a method declared by the target's class or one of its own superclasses carries the
     * annotation (which must have RUNTIME retention). Like EventBus, the walk stops at the first
     * java., javax., android. or androidx. class, so framework methods are never looked at.
     */
    public static boolean isAnnotationPresent(Object target, Class<? extends Annotation> annotation) {
        for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            String name = clazz.getName();
            if (name.startsWith("java.") || name.startsWith("javax.")
                    || name.startsWith("android.") || name.startsWith("androidx.")) {
                break;
            }
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation)) {
                    return true;
                }
            }
        }
        return false;
    }
}
