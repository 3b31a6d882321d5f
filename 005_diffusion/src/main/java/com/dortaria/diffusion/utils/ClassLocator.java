package com.dortaria.diffusion.utils;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.LineNumberAttribute;

import net.jcip.annotations.NotThreadSafe;

/**
 * Gives a human-readable description of the class of an object, showing the source file and line of where that
 * class is declared.  For lambdas, which are not declared as regular inner classes in Java, the method which
 * implements the lambda is given.
 * <p>
 * This class is <b>not</b> thread-safe; descriptions are cached in an unsynchronized map.
 */
@NotThreadSafe
public final class ClassLocator {

  /**
   * The cache is keyed by class, so every instance of a class, including every capture of one
   * lambda, gets the description computed for the first instance seen.
   */
  private final Map<Class<?>, String> cache = new HashMap<>();
  private final ClassPool classPool;

  /**
   * Constructs a class locator for describing locations of the classes of provided objects.
   */
  public ClassLocator() {
    this(new ClassPool(/* useDefaultPath= */ true));
  }

  /**
   * Package-private so that a ClassPool other than the default-path one can be supplied.
   */
  ClassLocator(ClassPool classPool) {
    this.classPool = classPool;
  }

  /**
   * Returns a human-readable description of the class of the provided object, showing the source
   * file and line of where that class is declared.  For lambdas, which are not declared as regular inner classes in
   * Java, the method which implements the lambda is given.
   *
   * @param thing the object to locate.
   *
   * @return A human-readable description of the class of the provided object
   */
  public String describe(Object thing) {
    final Class<?> clazz = thing.getClass();
    return cache.computeIfAbsent(clazz, x -> describe(clazz, thing));
  }

  private String describe(Class<?> clazz, Object thing) {
    return (isLambda(clazz)) ? describeLambda(clazz, thing) : describeNonLambda(clazz);
  }

  // Detect probable synthetic lambda classes, based on class name convention
  private static boolean isLambda(Class<?> clazz) {
    // This is a heuristic: a synthetic class whose name contains "$$" is treated as a lambda, and
    // describeLambda falls back to the class name when it is not one.
    return clazz.isSynthetic() && clazz.getName().contains("$$");
  }

  private String describeLambda(Class<?> clazz, Object thing) {
    final String className = clazz.getName();

    final SerializedLambda serializedLambda;
    try {
      // Only serializable lambdas have a writeReplace method returning a SerializedLambda. Any
      // other class fails here and is described by its name.
      final Method writeReplaceMethod = clazz.getDeclaredMethod("writeReplace");
      writeReplaceMethod.setAccessible(true);
      serializedLambda = (SerializedLambda) writeReplaceMethod.invoke(thing);
    } catch (ClassCastException | ReflectiveOperationException e) {
      // synthetic but not a lambda
      return className;
    }

    // The implementation class comes in internal slash-separated form, so "a/b/C" becomes "a.b.C"
    // for the ClassPool lookup.
    final String implementationClass = serializedLambda.getImplClass().replace("/", ".");
    final String methodName = serializedLambda.getImplMethodName();

    final CtClass cc;
    final CtMethod method;
    try {
      cc = classPool.get(implementationClass);
      // The lookup is by name only, so the first declared method with that name is used.
      method = cc.getDeclaredMethod(methodName);
    } catch (NotFoundException e) {
      // Without bytecode for the class, the class and method name are still reported.
      return implementationClass + "." + methodName;
    }

    return location(cc, method);
  }

  private String describeNonLambda(Class<?> clazz) {
    final String className = clazz.getName();
    final CtClass cc;
    try {
      cc = classPool.get(className);
    } catch (NotFoundException e) {
      return className;
    }

    final CtConstructor[] constructors = cc.getDeclaredConstructors();
    if (constructors.length == 0) {
      return className;
    }

    // The first declared constructor stands for the class's location. A class with no
    // constructors, such as an interface, is described by name only.
    return location(cc, constructors[0]);
  }

  private static String location(CtClass cc, CtBehavior method) {
    return cc.getName()
        + "." + method.getName()
        + "(" + sourceFile(method.getDeclaringClass())
        + ":" + lineNumber(method)
        + ")";
  }

  private static String sourceFile(CtClass cc) {
    final String sourceFile = cc.getClassFile().getSourceFile();
    // Gives "?" when the class file has no SourceFile attribute.
    return (sourceFile != null) ? sourceFile : "?";
  }

  private static String lineNumber(CtBehavior method) {
    final LineNumberAttribute attribute =
            (LineNumberAttribute)method.getMethodInfo().getCodeAttribute().getAttribute(LineNumberAttribute.tag);
    // Entry 0 of the line table is used, which is the first line recorded for the method's code.
    // Gives "?" when no line table was compiled in.
    return (attribute != null) ? Integer.toString(attribute.lineNumber(0)) : "?";
  }

}
