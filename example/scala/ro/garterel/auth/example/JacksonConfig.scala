/*
 * Registers two beans for Spring to inject: Jackson's Scala module and a default RestTemplate.
 */
package ro.garterel.auth.example

import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import org.springframework.context.annotation.{Bean, Configuration}
import org.springframework.web.client.RestTemplate

@Configuration
class JacksonConfig {
  // The request bodies are Scala case classes.
  @Bean
  def scalaModule: Module = DefaultScalaModule

  @Bean
  def restTemplate: RestTemplate = new RestTemplate()
}
