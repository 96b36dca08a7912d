package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The class allows access to class properties and methods through the reflection mechanism.
 * Classes, properties and methods are referred to by their names as strings.
 * */
@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public class MRGSReflection {

    /**
     * The instance of a class
     */
    @RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
    public static class Instance {
        // Stays null until a create call succeeds; a failed create leaves it null.
        private Object mInstance;
        private void create(Class<?> fClass) throws IllegalAccessException, InstantiationException {
            // Class.newInstance needs an accessible no-arg constructor and rethrows any exception
            // from that constructor, checked ones included.
            mInstance = fClass.newInstance();
        }

        private void createDeclared(Class<?> fClass) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // getDeclaredConstructor also finds private constructors. setAccessible is needed to
            // call a non-public one.
            Constructor<?> constructor = fClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            mInstance = constructor.newInstance();
        }

        private void create(Class<?> fClass, Class<?>[] argumentTypes, Object... arguments) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
            // Only public constructors are found, and they are matched by exact parameter types.
            mInstance = fClass.getConstructor(argumentTypes).newInstance(arguments);
        }

        public Instance() {
            mInstance = null;
        }

        public Instance(Object originalInstance) {
            mInstance = originalInstance;
        }

        @Nullable
        public Object getOriginalInstance() {
            return mInstance;
        }

        /**
         * The method allows to call the instance's dynamic method
         * @param methodName method name
         * @return method result or null
         */
        public Object invokeMethod(String methodName) {
            return invokeMethod(methodName, new Class[] {});
        }

        /**
         * The method allows to call the instance's dynamic method
         * @param methodName method name
         * @param argumentTypes the set of classes corresponding to the types of the transmitted arguments
         * @param arguments the set of objects corresponding to the transmitted arguments
         * @return method result or null
         */
        public Object invokeMethod(String methodName, Class<?>[] argumentTypes, Object... arguments) {
            // A null arguments array skips the count check, and reflection then treats it as no
            // arguments. A mismatch throws before any lookup, for example 2 types with 1 argument.
            if (arguments != null && arguments.length != argumentTypes.length)
                throw new RuntimeException(
                        String.format("Number of passed types (%d) does not match number of passed arguments (%d)",
                                argumentTypes.length, arguments.length)
                );
            
            if (mInstance == null) {
                MRGSLog.error(String.format("[REFLECTION] Cannot call dynamic method %s on null-object", methodName));
                return null;
            }

            Method method;
            try {
                // getMethod finds only public methods, including inherited ones, and needs exact
                // parameter types, e.g. int.class rather than Integer.class. An exception thrown
                // by the target method arrives wrapped in InvocationTargetException and ends in
                // the catch. A null result can mean failure, a void method or a genuine null
                // return.
                method = mInstance.getClass().getMethod(methodName, argumentTypes);
                return method.invoke(mInstance, arguments);
            } catch (Exception e) {
                MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection",
                        mInstance.getClass().getName(), methodName), e);
                if (THROW_EXCEPTIONS) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        }
    }

    // Global switch for every helper here. When false, failures are logged and null or an empty
    // Instance is returned. When true, the failure is rethrown wrapped in RuntimeException. The
    // argument-count check throws regardless of this switch.
    static boolean THROW_EXCEPTIONS = false;

    private MRGSReflection() {
    }


    //region static field

    /**
     * Returns a field
     * @param fieldName field name
     * @param object field-object
     * */
    public static <T> T getField(@NonNull Object object, @NonNull String fieldName) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found and null is returned. The unchecked cast means a wrong T
            // fails later at the caller with ClassCastException.
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            //noinspection unchecked
            return (T)field.get(object);
        } catch (Throwable e) {
            e.printStackTrace();
            MRGSLog.error(String.format("[REFLECTION] Fail get field %s.%s via reflection",
                    object.getClass().getName(), fieldName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Returns a static field
     * @param className class name
     * @param fieldName field name
     */
    public static Object getStaticField(String className, String fieldName) {
        try {
            Class<?> loadedClass = ClassCache.loadClass(className);
            // getField finds only public fields. The null receiver requires a static field; an
            // instance field fails and is handled by the catch.
            Field field = loadedClass.getField(fieldName);
            return field.get(null);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to get static field %s.%s via reflection", className, fieldName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Set the value of a static field
     * @param className class name
     * @param fieldName field name
     * @param value value
     */
    public static void setStaticField(String className, String fieldName, Object value) {
        try {
            Class<?> loadedClass = ClassCache.loadClass(className);
            Field field = loadedClass.getField(fieldName);
            // Setting a final field, or null into a primitive field, fails and is handled by the
            // catch.
            field.set(null, value);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to set static field %s.%s via reflection", className, fieldName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
    }

    //endregion

    //region dynamic methods

    /**
     * Executes dynamic method and returns its result
     * @param dynamicObject an object on which the method will be invoked
     * @param methodName method name
     */
    public static Object invokeDynamicMethod(Object dynamicObject, String methodName) {
        return invokeDynamicMethod(dynamicObject, methodName, new Class[] {});
    }

    /**
     * Executes dynamic method and returns its result
     * @param dynamicObject an object on which the method will be invoked
     * @param methodName method name
     * @param argumentTypes the set of classes corresponding to the types of the transmitted arguments
     * @param arguments the set of objects corresponding to the transmitted arguments
     */
    public static Object invokeDynamicMethod(Object dynamicObject, String methodName, Class[] argumentTypes, Object... arguments) {
        if (arguments != null && arguments.length != argumentTypes.length)
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argumentTypes.length, arguments.length));

        Method method;
        try {
            // A null dynamicObject throws NullPointerException here, which is caught and logged
            // with the generic message below.
            method = dynamicObject.getClass().getMethod(methodName, argumentTypes);
            return method.invoke(dynamicObject, arguments);
        } catch (Exception e) {
            if(dynamicObject != null) {
                MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", dynamicObject.getClass().getName(), methodName), e);
            }
            else {
                MRGSLog.error("[REFLECTION] Fail to invoke dynamic method via reflection", e);
            }
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    //endregion

    //region static methods

    /**
     * Executes static method with no result
     * @param className class name
     * @param methodName method name
     */
    public static void invokeStaticMethod(String className, String methodName) {
        invokeStaticMethod(className, methodName, new Class[] {});
    }

    /**
     * Executes static method with no result
     * @param className class name
     * @param methodName method name
     * @param argumentTypes the set of classes corresponding to the types of the transmitted arguments
     * @param arguments the set of objects corresponding to the transmitted arguments
     */
    public static void invokeStaticMethod(String className, String methodName, Class<?>[] argumentTypes, Object... arguments) {
        if (arguments != null && arguments.length != argumentTypes.length)
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argumentTypes.length, arguments.length));

        try {
            Class<?> loadedClass = ClassCache.loadClass(className);
            Method method = loadedClass.getMethod(methodName, argumentTypes);
            // The null receiver requires a static method; an instance method fails and is handled
            // by the catch.
            method.invoke(null, arguments);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", className, methodName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Executes static method with result
     * @param className class name
     * @param methodName method name
     */
    public static Object invokeStaticMethodWithResult(String className, String methodName) {
        return invokeStaticMethodWithResult(className, methodName, new Class[] {});
    }

    /**
     * Executes static method with result
     * @param className class name
     * @param methodName method name
     * @param argumentTypes the set of classes corresponding to the types of the transmitted arguments
     * @param arguments the set of objects corresponding to the transmitted arguments
     */
    public static Object invokeStaticMethodWithResult(String className, String methodName, Class<?>[] argumentTypes, Object... arguments) {
        if (arguments != null && arguments.length != argumentTypes.length)
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argumentTypes.length, arguments.length));

        try {
            Class<?> loadedClass = ClassCache.loadClass(className);
            Method method = loadedClass.getMethod(methodName, argumentTypes);
            return method.invoke(null, arguments);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", className, methodName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    //endregion

    //region instances creating

    /**
     * Creates the class instance with a constructor with no arguments
     * @param className class name
     * */
    @NonNull
    public static Instance createInstance(String className) {
        // The returned Instance is never null, but its getOriginalInstance() is null when creation
        // failed.
        Instance instance = new Instance();
        try {
            Class<?> loadedClass = ClassCache.loadClass(className);
            instance.create(loadedClass);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    /**
     * Creates the class instance with a declared (possibly private) constructor with no arguments
     * @param className class name
     * */
    public static Instance createDeclaredInstance(String className) {
        Instance instance = new Instance();
        try {
            Class<?> loadedClass = ClassCache.loadClass(className);
            instance.createDeclared(loadedClass);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    /**
     * Creates the class instance
     * @param className class name
     * @param argumentTypes the set of classes corresponding to the types of the transmitted arguments or empty
     * @param arguments the set of objects corresponding to the transmitted arguments or empty
     */
    public static Instance createInstance(String className, Class<?>[] argumentTypes, Object... arguments) {
        Instance instance = new Instance();
        try {
            Class<?> loadedClass = ClassCache.loadClass(className);
            instance.create(loadedClass, argumentTypes, arguments);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    //endregion

    /**
     * Checks whether a class exists or not
     * @param className class name
     */
    public static boolean isClassExists(String className) {
        try {
            // Only ClassNotFoundException maps to false. Anything else thrown by loadClass
            // propagates to the caller.
            ClassCache.loadClass(className);
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }


    /**
     * This function will make a best effort to find a enum value.
     * It returns the object's value (the enum), not the ordinal.
     *
     * If anything fails, it returns null
     */
    public static Object getEnumValue(String className, String enumValue){
        try {
            Class<?> cls = ClassCache.loadClass(className);
            // A non-enum class yields null without logging.
            if (!cls.isEnum()) {
                return null;
            }

            Enum[] enums = (Enum[]) cls.getEnumConstants();
            for (Enum e : enums) {
                // Matching is by exact, case-sensitive constant name. No match returns null
                // without logging.
                if (e.name().equals(enumValue)) {
                    return e;
                }
            }

        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to get enum value %s.%s via reflection",
                    className, enumValue), e);
            if(THROW_EXCEPTIONS){
                throw new RuntimeException(e);
            }
        }

        return null;
    }


}
