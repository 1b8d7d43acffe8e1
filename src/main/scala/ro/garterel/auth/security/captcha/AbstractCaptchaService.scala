/*
 * Base for captcha checks that hands out the configured keys and runs the pre-checks subclasses
 * call before verifying a token. securityCheck first rejects a client IP that the attempt tracker
 * has blocked, then rejects a token that fails the character check.
 */
package ro.garterel.auth.security.captcha

import java.util.regex.Pattern
import javax.servlet.http.HttpServletRequest

import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.util.StringUtils

abstract class AbstractCaptchaService(@Autowired captchaSettings: CaptchaSettings, request: HttpServletRequest, reCaptchaAttemptService: ReCaptchaAttemptService) extends ICaptchaService with Logging {

  private val RESPONSE_PATTERN = Pattern.compile("[A-Za-z0-9_-]+")

  override def getRecaptchaSite: String = captchaSettings.getSite

  override def getReCaptchaSecret: String = captchaSettings.getSecret

  protected def securityCheck(response: String): Unit = {
    logger.debug(s"Attempting to validate response $response")
    if (reCaptchaAttemptService.isBlocked(getClientIp))
      throw new Exception("[CAPTCHA] Client exceeded maximum number of failed attempts")

    if (!responseSanityCheck(response))
      throw new Exception("[CAPTCHA] Response contains invalid characters")
  }

  // The remote address; a forwarding header sent by the client is not trusted
  protected def getClientIp: String = request.getRemoteAddr

  /**
   * A null or empty token fails hasLength before the regex runs; matches() needs the whole token
   * to fit, so "abc-1" passes but "abc 1" fails.
   */
  private def responseSanityCheck(res: String) =
    StringUtils.hasLength(res) && RESPONSE_PATTERN.matcher(res).matches()
}
