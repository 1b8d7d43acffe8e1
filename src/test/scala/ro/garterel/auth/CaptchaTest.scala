package ro.garterel.auth

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.annotation.DirtiesContext.MethodMode
import org.springframework.test.context.TestPropertySource
import org.springframework.web.context.request.{RequestContextHolder, ServletRequestAttributes}
import ro.garterel.auth.example.Hosts
import ro.garterel.auth.security.captcha.CaptchaService

@TestPropertySource(properties = Array("app.auth.captcha=true"))
class CaptchaTest extends ExampleClient {

  @Autowired
  var captchaService: CaptchaService = _

  /** A token from the reCAPTCHA stand-in, as the page's widget would get it. */
  def captcha(action: String, score: Double = 0.9): String =
    call("GET", s"${Hosts.settings.getProperty("example.recaptcha.url")}/token?site=example-site-key&action=$action&score=$score").body

  def registerFrom(client: String, captchaToken: String): Int =
    register("oli", "pw", s"?g-recaptcha-response=$captchaToken", Map("X-Forwarded-For" -> client)).statusCode

  @Test
  def registerAndLoginNeedAFreshTokenForTheirAction(): Unit = {
    val token = captcha("register")
    assertEquals(201, register("ned", "pw-ned", s"?g-recaptcha-response=$token").statusCode)
    // The token just spent on ned is refused the second time; the next two fail on a login-action
    // token and on a score of 0.1.
    assertEquals(500, register("ned2", "pw", s"?g-recaptcha-response=$token").statusCode)
    assertEquals(500, register("ned3", "pw", s"?g-recaptcha-response=${captcha("login")}").statusCode)
    assertEquals(500, register("ned4", "pw", s"?g-recaptcha-response=${captcha("register", 0.1)}").statusCode)

    assertEquals(200, login("ned", "pw-ned", s"?g-recaptcha-response=${captcha("login")}").statusCode)
    assertEquals(401, login("ned", "pw-ned").statusCode)
  }

  /** The block lasts for hours, so the context is dropped after it. */
  @Test
  @DirtiesContext(methodMode = MethodMode.AFTER_METHOD)
  def repeatedFailuresBlockTheClientWhateverItsForwardingHeader(): Unit = {
    // Each attempt sends a different X-Forwarded-For, so refusing the valid token at the end shows
    // the block does not follow that header.
    assertEquals(500, registerFrom("client-0", "unknown0"))
    Thread.sleep(4500)
    (1 to 3).foreach(i => assertEquals(500, registerFrom(s"client-$i", s"unknown$i")))
    assertEquals(500, registerFrom("client-4", captcha("register")))
  }

  @Test
  def oneArgumentCallVerifiesTheToken(): Unit = {
    // A mock request is bound to this thread for processResponse and is unbound in finally, so
    // later code on the thread does not see it.
    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()))
    try {
      captchaService.processResponse(captcha("any"))
      assertThrows(classOf[Exception], () => captchaService.processResponse("unknown"))
    } finally RequestContextHolder.resetRequestAttributes()
  }
}
