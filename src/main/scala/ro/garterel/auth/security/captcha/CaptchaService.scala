/*
 * Verifies reCAPTCHA tokens by posting them to the configured verify URL. Both processResponse
 * overloads go through verify, which runs securityCheck first and then sends the secret, token and
 * client IP as a form. It throws unless the reply reports success, matches the expected action
 * when one is given, and meets the score threshold. Only success reaches the final line, which
 * clears the client's failure count.
 */
package ro.garterel.auth.security.captcha

import java.net.URI

import javax.servlet.http.HttpServletRequest
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.{HttpEntity, HttpHeaders, MediaType}
import org.springframework.stereotype.Service
import org.springframework.util.LinkedMultiValueMap
import org.springframework.web.client.{RestClientException, RestTemplate}
import ro.garterel.auth.models.GoogleResponse

@Service("captchaServiceV3")
class CaptchaService(@Autowired captchaSettings: CaptchaSettings,
                     request: HttpServletRequest,
                     reCaptchaAttemptService: ReCaptchaAttemptService,
                     restTemplate: RestTemplate)
  extends AbstractCaptchaService(captchaSettings, request, reCaptchaAttemptService) {

  override def processResponse(response: String): Unit = verify(response, None)

  override def processResponse(response: String, action: String): Unit = verify(response, Some(action))

  private def verify(response: String, action: Option[String]): Unit = {
    securityCheck(response)

    val verifyUri = URI.create(captchaSettings.getVerifyUrl)
    val httpHeaders = new HttpHeaders()
    httpHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED)

    val map = new LinkedMultiValueMap[String, String]()
    map.add("secret", getReCaptchaSecret)
    map.add("response", response)
    map.add("remoteip", getClientIp)

    try {
      val googleReq = new HttpEntity(map, httpHeaders)
      val googleRes = restTemplate.postForObject(verifyUri, googleReq, classOf[GoogleResponse])

      logger.debug(s"Google's response $googleRes")

      // forall on None is true, so the action is compared only for the two-argument overload; a
      // score of 0.3 against a threshold of 0.5 fails here.
      if (!googleRes.isSuccess ||
        !action.forall(googleRes.getAction.equals) ||
        googleRes.getScore < captchaSettings.getThreshold) {

        // Only replies flagged as client errors count toward blocking; a low score or wrong action
        // alone does not.
        if (googleRes.hasClientError)
          reCaptchaAttemptService.reCaptchaFailed(getClientIp)

        throw new Exception("[CAPTCHA] - reCaptcha was not successfully validated")
      }
    }
    catch {
      // A transport failure becomes a generic unavailable error, with the cause kept.
      case ex: RestClientException =>
        throw new Exception("[CAPTCHA] Registration unavailable at this time. Please try again later", ex)
      case ex: Throwable =>
        throw ex
    }

    reCaptchaAttemptService.reCaptchaSucceeded(getClientIp)
  }

}

object CaptchaService {
  val REGISTER_ACTION: String = "register"
  val LOGIN_ACTION: String = "login"
}
