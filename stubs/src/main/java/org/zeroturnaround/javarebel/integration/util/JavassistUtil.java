// Stand-in for the host's API: Javassist helpers that answer null or false where a member is
// absent.
package org.zeroturnaround.javarebel.integration.util;

import java.util.Arrays;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        return m;
      }
    }
    return null;
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] parameterTypes) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      try {
        if (!m.getName().equals(name)) {
          continue;
        }
        CtClass[] types = m.getParameterTypes();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
          names[i] = types[i].getName();
        }
        if (Arrays.equals(names, parameterTypes)) {
          return m;
        }
      } catch (NotFoundException e) {
        // a parameter type that cannot be found is not the one asked for
      }
    }
    return null;
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, Class<?>[] parameterTypes) {
    String[] names = new String[parameterTypes.length];
    for (int i = 0; i < parameterTypes.length; i++) {
      names[i] = parameterTypes[i].getTypeName();
    }
    return getDeclaredMethod(ctClass, name, names);
  }

  public static CtField getDeclaredField(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredField(name);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    return getDeclaredField(ctClass, name) != null;
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static boolean hasDeclaredMethod(ClassPool cp, String className, String name) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredMethod(ctClass, name);
  }

  public static boolean hasDeclaredMethod(ClassPool cp, String className, String name, String[] parameterTypes) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && getDeclaredMethod(ctClass, name, parameterTypes) != null;
  }

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  /** Imports the packages of the method's parameter and return types. */
  public static void importSignatureUsedPackage(ClassPool cp, CtMethod method) throws NotFoundException {
    CtClass[] parameterTypes = method.getParameterTypes();
    CtClass[] types = Arrays.copyOf(parameterTypes, parameterTypes.length + 1);
    types[types.length - 1] = method.getReturnType();
    for (CtClass type : types) {
      while (type.isArray()) {
        type = type.getComponentType();
      }
      if (!type.isPrimitive()) {
        cp.importPackage(type.getPackageName());
      }
    }
  }

  public static void removeFinalModifer(CtClass ctClass, String fieldName) {
    CtField field = getDeclaredField(ctClass, fieldName);
    if (field != null) {
      field.setModifiers(field.getModifiers() & ~Modifier.FINAL);
    }
  }

  public static void makeFieldPublic(CtClass ctClass, String fieldName) throws NotFoundException {
    CtField field = ctClass.getDeclaredField(fieldName);
    field.setModifiers(Modifier.setPublic(field.getModifiers()));
  }

  /** Replaces every call of the named method with the given code. */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String code;

    public MethodCallReplaceEditor(String methodName, String code) {
      this.methodName = methodName;
      this.code = code;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (methodName.equals(m.getMethodName())) {
        m.replace(code);
      }
    }
  }
}
