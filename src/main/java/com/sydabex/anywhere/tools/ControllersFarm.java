package com.sydabex.anywhere.tools;

import com.sydabex.common.util.ANWDebug;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one instance of each controller class: the first request creates it through its public
 * no-argument constructor, later requests get the same object.
 */
public final class ControllersFarm {

    private static final String TAG = "ControllersFarm";
    private static final Map<Class<?>, Object> sInstances = new HashMap<>();

    private ControllersFarm() {
    }

    /**
     * Returns null, after logging, when the class cannot be instantiated.
     */
    public static Object getInstance(Class<?> controllerClass) {
        synchronized (sInstances) {
            Object instance = sInstances.get(controllerClass);
            if (instance == null) {
                try {
                    instance = controllerClass.newInstance();
                    sInstances.put(controllerClass, instance);
                } catch (Exception e) {
                    ANWDebug.log(TAG, "Cannot create " + controllerClass.getName(), e);
                }
            }
            return instance;
        }
    }
}
