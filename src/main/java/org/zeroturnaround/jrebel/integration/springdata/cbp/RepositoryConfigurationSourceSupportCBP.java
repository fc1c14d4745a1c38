/*
 * Lets a repository configuration source share a set of monitored scanning directories with each
 * RepositoryComponentProvider it constructs. The class gets the JrBeanDefinitionParser and
 * JrClassPathScanningCandidateComponentProvider interfaces, a _monitoredClasses field initialized
 * to a new ClassPathScanningDirManager, and a setMonitoredClasses method that replaces it.
 * getCandidates is rewritten so that each newly built provider receives the current manager when
 * it implements the provider interface. Because the parser patch in this package calls
 * setMonitoredClasses on sources that carry that interface, a parser's manager flows through the
 * source into the providers. Nothing happens unless the Spring plugin is detected.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ClassPathScanningDirManager;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrBeanDefinitionParser;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrClassPathScanningCandidateComponentProvider;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.springdata.SpringPluginDetector;

/**
 * Shares the monitored classpath scanning directories with the repository component provider.
 */
public class RepositoryConfigurationSourceSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    if ( !SpringPluginDetector.hasSpringPlugin() ) return;

    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");
    ctClass.addInterface( cp.get(JrBeanDefinitionParser.class.getName()) );
    // This interface is the one the parser patch checks before calling setMonitoredClasses on a
    // source.
    ctClass.addInterface( cp.get(JrClassPathScanningCandidateComponentProvider.class.getName()) );
    cp.importPackage("java.util");
    // Each instance starts with its own manager, so getCandidates has one to pass on even if
    // setMonitoredClasses is never called.
    ctClass.addField( new CtField(cp.get(ClassPathScanningDirManager.class.getName()), "_monitoredClasses", ctClass),
                       "new ClassPathScanningDirManager();" );

    // The setter swaps the reference rather than merging, so afterwards the source and the caller
    // share a single manager object.
    ctClass.addMethod(
        CtNewMethod.make(
            "public void setMonitoredClasses(ClassPathScanningDirManager monitoredClasses) { " +
            "  this._monitoredClasses = monitoredClasses; " +
            "}", 
            ctClass));

    // pass the monitored classes to the component provider created in getCandidates
    CtMethod getCandidates = ctClass.getDeclaredMethod("getCandidates");
    // getCandidates is looked up by name only; if it is absent, NotFoundException propagates out
    // of process.
    patchGetCandidates(cp, ctClass, getCandidates);
    
  }

  private void patchGetCandidates(ClassPool cp, CtClass ctClass, CtMethod m) throws NotFoundException, CannotCompileException {
    m.instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr c) throws CannotCompileException {
        if ("org.springframework.data.repository.config.RepositoryComponentProvider".equals(c.getClassName())) {
          // The provider is constructed as before. The field is read at each construction, so a
          // later setMonitoredClasses call reaches only providers built after it.
          c.replace("{  $_ = $proceed($$);" +
              "  if ($_ instanceof " + JrClassPathScanningCandidateComponentProvider.class.getName() + ") {" +
              "    ((" + JrClassPathScanningCandidateComponentProvider.class.getName() + ")$_).setMonitoredClasses(_monitoredClasses);" +
              "  }" +
              "}");
        }        
      }
      
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The key is the single flag that process checks before patching.
    return CachingPolicy.keyOnFlags( SpringPluginDetector.hasSpringPlugin() );
  }
}
