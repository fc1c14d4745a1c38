// Stand-in for the host's Spring integration: a parser whose parse the host can run again.
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public interface JrBeanDefinitionParser {
  BeanDefinition reparse(Element element, ParserContext parserContext);
}
