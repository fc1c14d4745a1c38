/*
 * Makes the repository exporter resettable without rebuilding its Repositories object. The class
 * gets JrRepositoryResetter, a synchronized reset that calls refresh inside the
 * "RepositoryExporter-reset" monitor, and a synchronized repositoriesChanged that asks a
 * JrRepositories instance whether it has changed. refresh is patched so that while the monitor is
 * active it reuses the Repositories object it already holds instead of constructing a new one.
 * Each constructor that calls super also creates a RepositoryExporterResetter bound to the
 * exporter.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.data.JrRepositories;
import org.zeroturnaround.javarebel.spring.data.JrRepositoryResetter;
import org.zeroturnaround.jrebel.integration.springdata.RepositoryExporterResetter;

public class RepositoryExporterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrRepositoryResetter.class.getName()));
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // The monitor is exited in finally, so an exception from refresh cannot leave it active. A
    // direct call to refresh sees no active monitor and therefore builds a new Repositories as
    // usual.
    ctClass.addMethod(CtNewMethod.make(
        "public synchronized void reset() { " +
        "  try { " +
        "    MonitorUtil.enter(\"RepositoryExporter-reset\");" +
        "    this.refresh(); " +
        "  } finally { " +
        "    MonitorUtil.exit(\"RepositoryExporter-reset\");" +
        "  }" +
        "}", 
        ctClass));

    // A null field or any other Repositories type makes this report false, so no change is ever
    // signalled for it.
    ctClass.addMethod(CtNewMethod.make(
        "public synchronized boolean repositoriesChanged() { " +
        // only JrRepositories instances can report changes
        "  if (repositories instanceof " + JrRepositories.class.getName() + ") {" +
        "    return ((" + JrRepositories.class.getName() + ")repositories).hasChanged();" +
        "  }" +
        "  return false;" +
        "}", 
        ctClass));
    RepositoryResourceMappingsCBP.addGetClassesToCheck(cp, ctClass);
    patchRefreshMethod(ctClass, cp);

    final String fieldName = "__jr_repoResetter";
    ctClass.addField(CtField.make("private final " + RepositoryExporterResetter.class.getName() + " " + fieldName + ";", ctClass));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call super get the assignment. A constructor that chains through
      // this(...) reaches one of them, so the final field is assigned once per instance.
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter(fieldName + " = new " + RepositoryExporterResetter.class.getName() + "(this);");
      }
    }
  }

  private void patchRefreshMethod(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("refresh");
    // The local variable carries the old reference from the inserted prologue to the replaced
    // constructor call below.
    method.addLocalVariable("_existing", cp.get("org.springframework.data.repository.support.Repositories"));
    // Outside a reset, _existing stays null and the field is left untouched. During a reset, the
    // field is cleared while _existing keeps the object.
    method.insertBefore(
        "_existing = null;" +
        "if (MonitorUtil.isActive(\"RepositoryExporter-reset\")) {" +
        "  _existing = repositories;" + // cache existing ref
        "  repositories = null;" +
        "}");
    method.instrument(
        new ExprEditor() {

          @Override
          public void edit(NewExpr e) throws CannotCompileException {
            if (e.getClassName().equals("org.springframework.data.repository.support.Repositories")) {
              // Trace: reset enters the monitor, the prologue moves the current object into
              // _existing and nulls the field, and then the body's new Repositories(...) yields
              // _existing, so the same instance is kept. Without the monitor, the constructor runs
              // normally.
              e.replace("if (MonitorUtil.isActive(\"RepositoryExporter-reset\")) {  $_ = _existing;} else {  $_ = $proceed($$);}");
            }
          }
      
        }
    );

  }

}
