/*
 * Binds properties under google.recaptcha.key to the site key, secret, score threshold and verify
 * URL; only verifyUrl has a default, and an unset threshold stays 0.
 */
package ro.garterel.auth.security.captcha

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

import scala.beans.BeanProperty

@Component
@ConfigurationProperties(prefix = "google.recaptcha.key")
class CaptchaSettings {
  @BeanProperty var site: String = _
  @BeanProperty var secret: String = _
  @BeanProperty var threshold: Float = _
  @BeanProperty var verifyUrl: String = "https://www.google.com/recaptcha/api/siteverify"
}
