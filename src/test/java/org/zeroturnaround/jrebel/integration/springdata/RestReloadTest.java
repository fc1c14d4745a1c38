/*
 * Boots the sample application with MockMvc and checks the patched Spring Data REST reload paths.
 * One test shows that a request resets the resource mappings' cache only when a domain or
 * repository class has changed and enough time has passed since the last check, and that
 * Repositories' _hasChanged flag is cleared afterwards. The other reloads the REST configurer and
 * checks that the new base path reaches the configuration, BaseUri and every handler mapping, so
 * the new path is served and the old one returns 404.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.zeroturnaround.jrebel.integration.springdata.Reload.field;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.repository.support.Repositories;
import org.springframework.data.rest.core.config.RepositoryRestConfiguration;
import org.springframework.data.rest.core.mapping.RepositoryResourceMappings;
import org.springframework.data.rest.webmvc.BaseUri;
import org.springframework.data.rest.webmvc.config.RepositoryRestMvcConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.zeroturnaround.jrebel.integration.springdata.sample.Pet;
import org.zeroturnaround.jrebel.integration.springdata.sample.PetRepository;
import org.zeroturnaround.jrebel.integration.springdata.sample.RestConfig;
import org.zeroturnaround.jrebel.integration.springdata.sample.SampleApplication;

@SpringBootTest(classes = SampleApplication.class)
@AutoConfigureMockMvc
class RestReloadTest {
  @Autowired
  MockMvc mvc;
  @Autowired
  RepositoryResourceMappings mappings;
  @Autowired
  Repositories repositories;
  @Autowired
  RepositoryRestMvcConfiguration restMvc;
  @Autowired
  RepositoryRestConfiguration config;
  @Autowired
  BaseUri baseUri;

  /** A request after the check interval of the stand-in host's default configuration. */
  private void requestLater() throws Exception {
    // A request made sooner reuses the last check, as the request right after the Pet reload below
    // shows.
    Thread.sleep(1100);
    request();
  }

  private void request() throws Exception {
    mvc.perform(get("/api/pets")).andExpect(status().isOk());
  }

  @Test
  void aRequestResetsTheMappingsAfterARepositoryChanged() throws Exception {
    requestLater();
    @SuppressWarnings("unchecked")
    Map<Object, Object> cache = (Map<Object, Object>) field(mappings, "cache");
    // An extra entry under Object.class marks the cache; it survives as long as no reset happens.
    cache.put(Object.class, cache.values().iterator().next());
    // Nothing changed, so even a request after the interval keeps the marker.
    requestLater();
    assertTrue(cache.containsKey(Object.class));

    Reload.touch(Pet.class);
    // Too soon after the last check, so the change is not seen yet.
    request();
    assertTrue(cache.containsKey(Object.class));
    // After the interval the change is found and the cache is reset, dropping the marker.
    requestLater();
    assertFalse(cache.containsKey(Object.class));

    cache.put(Object.class, cache.values().iterator().next());
    // Only the file time changes and no reload is asked for; the later request finds the newer
    // class file itself.
    Reload.touchFile(PetRepository.class);
    requestLater();
    assertFalse(cache.containsKey(Object.class));
    // The reset cache is filled again while the request is handled, so it is not empty.
    assertFalse(cache.isEmpty());
    assertFalse((Boolean) field(repositories, "_hasChanged"));
  }

  @Test
  void reloadingARestConfigurerAppliesTheNewBasePath() throws Exception {
    try {
      RestConfig.basePath = "/other";
      // Reloading Pet does not apply the new base path; only reloading RestConfig does.
      Reload.touch(Pet.class);
      assertEquals("/api", config.getBasePath().toString());

      // The trailing slash is trimmed, so "/v2/" becomes "/v2".
      RestConfig.basePath = "/v2/";
      Reload.touch(RestConfig.class);
      assertEquals("/v2", config.getBasePath().toString());
      assertEquals("/v2", baseUri.getUri().toString());
      // __jrHandlerMappings is the list the patch keeps; checking it is not empty first makes sure
      // the loop checks at least one mapping.
      List<?> handlerMappings = (List<?>) field(restMvc, "__jrHandlerMappings");
      assertFalse(handlerMappings.isEmpty());
      for (Object handlerMapping : handlerMappings) {
        assertEquals("/v2", field(handlerMapping, "baseUri"));
      }
      mvc.perform(get("/v2/pets")).andExpect(status().isOk());
      mvc.perform(get("/api/pets")).andExpect(status().isNotFound());
      // A blank base path gives no prefixes.
      assertTrue(BasePathPrefixes.forBasePath(" ").isEmpty());
    } finally {
      // Restores "/api" and reloads RestConfig, so other tests that share this context see the
      // original path.
      RestConfig.basePath = "/api";
      Reload.touch(RestConfig.class);
    }
  }
}
