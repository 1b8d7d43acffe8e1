package ro.garterel.auth.example

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.domain.EntityScan
import org.springframework.data.jpa.repository.config.EnableJpaRepositories

/**
 * The library's caller: it scans ro.garterel.auth and supplies the subclasses, the security wiring
 * and the settings (application.properties beside it).
 */
@SpringBootApplication(scanBasePackages = Array("ro.garterel.auth"))
@EnableJpaRepositories(basePackages = Array("ro.garterel.auth"))
@EntityScan(basePackages = Array("ro.garterel.auth"))
class ExampleApp

object ExampleApp {
  def main(args: Array[String]): Unit = {
    Hosts.start()
    SpringApplication.run(classOf[ExampleApp], args: _*)
  }
}
