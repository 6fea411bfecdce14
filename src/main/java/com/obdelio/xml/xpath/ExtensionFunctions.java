package com.obdelio.xml.xpath;

import com.obdelio.xml.name.Name;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

// This class uses reflection/introspection to get the job done.

public final class ExtensionFunctions {

    private ExtensionFunctions() {} // never instantiated

    /**
     * Resolves an extension function call. The namespace URI after "java:" names the class, the
     * camel-cased local part names the method, and the local name "new" selects a constructor.
     * Checked reflection failures are all turned into EvalException.
     */
    static Object call(Name fun, Object[] args)
        throws EvalException {

        Class<?> clas = loadClass(fun);
        // For example "to-upper-case" becomes "toUpperCase", so XPath-style names can reach Java
        // methods.
        String name = camelCase(fun.localPart);
        Object ret;

        try {
            if (name.equals("new")) {
                ret = callConstructor(clas, args);
            } else {
                ret = callMethod(clas, name, args);
            }
        } catch (IllegalAccessException e) {
            throw new EvalException(
                "cannot invoke '" + methodName(clas, name) + "': " +
                "illegal access");
        } catch (IllegalArgumentException e) {
            throw new EvalException(
                "cannot invoke '" + methodName(clas, name) + "': " +
                "illegal arguments");
        } catch (InstantiationException e) {
            throw new EvalException(
                "cannot instantiate class '" + clas.getName() + "'");
        } catch (InvocationTargetException e) {
            Throwable ex = e.getCause();

            // An EvalException thrown by the invoked Java code is rethrown as is, so its message
            // is not wrapped a second time.
            if (ex instanceof EvalException) {
                throw (EvalException) ex;
            } else {
                String msg = ex.getMessage();
                // Exceptions without a message still report something: their class name.
                if (msg == null) msg = ex.getClass().getName();

                throw new EvalException(
                    "cannot invoke '" + methodName(clas, name) + "': " + msg,
                    ex);
            }
        }

        return ret;
    }

    ////////////////////////////////////////////////////////////////

    private static Class<?> loadClass(Name fun)
        throws EvalException {

        String namespace = fun.namespace.uri;

        if (!namespace.startsWith("java:")) {
            throw new EvalException(
                "'" + namespace + "' invalid namespace for an extension " +
                "function: should start with 'java:'");
        }

        // Strips the five characters of "java:", so "java:java.lang.Math" loads "java.lang.Math".
        String name = namespace.substring(5);
        Class<?> clas = null;

        try {
            // Throwable is caught so that errors raised while linking or initializing the class
            // also come back as EvalException.
            clas = Class.forName(name);
        } catch (Throwable th) {
            String msg = th.getClass().getName();
            if (th.getMessage() != null) msg += ": " + th.getMessage();

            throw new EvalException(
                "cannot load class '" + name + "': " + msg);
        }

        return clas;
    }

    /**
     * Each hyphen that has a character after it is dropped, and that character is upper-cased:
     * "a-b-c" gives "aBC". A trailing hyphen is kept, so "foo-" stays "foo-".
     */
    public static String camelCase(String name) {
        int i = name.indexOf('-');

        if (i < 0 || i+1 == name.length()) {
            return name;
        }

        return
            name.substring(0, i) +
            Character.toUpperCase(name.charAt(i+1)) +
            camelCase(name.substring(i+2));
    }

    /**
     * Tests params against args starting at args[offset]. With unbox, a primitive parameter type
     * is replaced by its wrapper, for example int by Integer, so boxed arguments match. Every
     * argument in the checked range is dereferenced.
     */
    private static boolean accepts(
        Class<?>[] params, Object[] args, int offset, boolean unbox) {
        for (int j = 0; j < params.length; ++j) {
            Class<?> type =
                unbox ? MethodType.methodType(params[j]).wrap().returnType() : params[j];
            if (!type.isAssignableFrom(args[offset + j].getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds "new pkg.Cls" for constructors and "pkg.Cls.name" for methods, for use in error
     * messages.
     */
    private static String methodName(Class<?> clas, String name) {
        StringBuilder sb = new StringBuilder();

        if ("new".equals(name)) {
            sb.append("new ");
            sb.append(clas.getName());
        } else {
            sb.append(clas.getName());
            sb.append('.');
            sb.append(name);
        }

        return sb.toString();
    }

    private static Object callConstructor(Class<?> clas, Object[] args)
        throws EvalException,
               InstantiationException,
               IllegalAccessException,
               IllegalArgumentException,
               InvocationTargetException {

        // Only public constructors are candidates. Rejected entries are set to null so the second
        // pass skips them.
        Constructor<?>[] a = clas.getConstructors();
        int count = 0;
        int last = -1;

        // Count the constructors having the proper number of parameters.
        for (int i = 0; i < a.length; ++i) {
            Class<?>[] params = a[i].getParameterTypes();

            if (params.length != args.length) {
                a[i] = null;
            } else {
                ++count;
                if (last < 0) last = i;
            }
        }

        Constructor<?> constructor = null;

        // A single constructor of the right arity is taken without any type check. Arguments that
        // do not fit then surface from newInstance as IllegalArgumentException, which call reports
        // as "illegal arguments".
        if (count == 1) {
            constructor = a[last];
        } else if (count > 1) {
            // Inspect the constructors one more time and discard constructors
            // whose parameters are not type compatible. Constructors needing
            // unboxing are taken only when no other one fits.
            count = 0;
            last = -1;
            int boxedCount = 0;
            int boxedLast = -1;

            for (int i = 0; i < a.length; ++i) {
                Constructor<?> c = a[i];

                if (c != null) {
                    Class<?>[] params = c.getParameterTypes();
                    if (accepts(params, args, 0, false)) {
                        ++count;
                        if (last < 0) last = i;
                    } else if (accepts(params, args, 0, true)) {
                        ++boxedCount;
                        if (boxedLast < 0) boxedLast = i;
                    }
                }
            }

            // Candidates that need unboxing count only when no candidate fits without it. Within
            // the chosen group, more than one match is ambiguous.
            if (count == 0) {
                count = boxedCount;
                last = boxedLast;
            }

            if (count == 1) {
                constructor = a[last];
            } else if (count > 1) {
                throw new EvalException(
                    "ambiguous overloaded constructor of '" + clas.getName() +
                    "'");
            } else {
                throw new EvalException(
                    "no constructor of '" + clas.getName() + "' having " +
                    "proper parameters");
            }
        } else {
            throw new EvalException(
                "no constructor of '" + clas.getName() + "' having " +
                args.length + " parameters");
        }

        return constructor.newInstance(args);
    }

    private static Object callMethod(
        Class<?> clas, String name, Object[] args)
        throws EvalException,
               IllegalAccessException,
               IllegalArgumentException,
               InvocationTargetException {

        // Let's "a.b(c,d)" be an XPath extension function call to
        // a Java method.
        // "a" is considered to be either a class name or an unqualified
        // name standing for an instance of the class.
        // "b" is the Java method to which this extension element refers to.
        // Java extension methods should be either static or instance methods.
        // In the latter case, the first argument refers to an instance.

        boolean staticOnly = true;

        // Instance methods are considered only when the first argument is an instance of clas.
        // That argument then becomes the receiver.
        if (args.length > 0 && clas.isInstance(args[0])) {
            staticOnly = false;
        }

        // clas can be either...
        // 1) the class to which "a" refers to but "a" is actually
        //    an unqualified name referring to an instance object and
        //    the method is actually instance, or
        // 2) the class to which "a" refers to and the method is actually
        //    static.

        Method[] a = clas.getMethods();
        int count = 0;
        int last  = -1;

        // Count the methods having the same name "b" and having the
        // proper number of parameters.
        for (int i = 0; i < a.length; ++i) {
            Method m = a[i];

            if (!m.getName().equals(name)) {
                a[i] = null; // DO NOT WANT THIS METHOD!
            } else if (Modifier.isStatic(m.getModifiers())) {
                Class<?>[] params = m.getParameterTypes();
                if (params.length != args.length) {
                    a[i] = null; // DO NOT WANT THIS METHOD!
                    continue; // for
                }

                ++count;
                if (last < 0) last = i;
            } else if (!staticOnly &&
                m.getParameterTypes().length == args.length - 1) {

                ++count;
                if (last < 0) last = i;
            } else {
                // DO NOT WANT IT!
                a[i] = null;
                continue; // for
            }
        }

        Method method = null;

        // As with constructors, a single candidate of the right arity is invoked without a type
        // check.
        if (count == 1) {
            method = a[last];
        } else if (count > 1) {
            // Inspect the methods one more time and discard methods
            // whose parameters are not type compatible. Methods needing
            // unboxing are taken only when no other one fits.
            count = 0;
            last  = -1;
            int boxedCount = 0;
            int boxedLast  = -1;

            for (int i = 0; i < a.length; ++i) {
                Method m = a[i];

                if (m != null) {
                    Class<?>[] params = m.getParameterTypes();
                    // For instance methods, the receiver in args[0] is skipped when matching
                    // parameters.
                    int offset = Modifier.isStatic(m.getModifiers()) ? 0 : 1;

                    if (accepts(params, args, offset, false)) {
                        ++count;
                        if (last < 0) last = i;
                    } else if (accepts(params, args, offset, true)) {
                        ++boxedCount;
                        if (boxedLast < 0) boxedLast = i;
                    }
                }
            }

            if (count == 0) {
                count = boxedCount;
                last  = boxedLast;
            }

            if (count == 1) {
                method = a[last];
            } else if (count > 1) {
                throw new EvalException(
                    "ambiguous overloaded method '" +
                    methodName(clas, name) + "'");
            } else {
                throw new EvalException(
                    "no method '" + methodName(clas, name) + "' having " +
                    "proper parameters");
            }
        } else {
            throw new EvalException(
                "no method '" + methodName(clas, name) + "' having " +
                args.length + " parameters");
        }

        Object ret;

        if (Modifier.isStatic(method.getModifiers())) {
            // A static method gets a null target and the full argument array.
            ret = method.invoke(null, args);
        } else {
            Object target = args[0];

            // The receiver is removed from the arguments. For example, the arguments (obj, x, y)
            // become obj.m(x, y).
            Object[] newArgs = new Object[args.length - 1];
            System.arraycopy(args, 1, newArgs, 0, newArgs.length);

            ret = method.invoke(target, newArgs);
        }

        return ret;
    }
}
