/*
 * Handles failed OAuth2 logins by redirecting back to the client with the error message as a query
 * parameter. The target comes from the redirect-URI cookie, but only when its host and port match
 * one of the first two configured authorized redirect URIs, and otherwise it is "/". The
 * authorization-request cookies are removed before the redirect is sent.
 */
package ro.garterel.auth.security

import java.io.IOException
import java.net.URI
import javax.servlet.ServletException
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.env.Environment
import org.springframework.security.core.AuthenticationException
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler
import org.springframework.stereotype.Component
import org.springframework.web.util.UriComponentsBuilder
import ro.garterel.auth.dal.HttpCookieOAuth2AuthorizationRequestRepository
import ro.garterel.auth.utils.{CookieUtils,AuthenticationConstants}

import scala.util.Try

@Component
class OAuth2AuthenticationFailureHandler(@Autowired val httpCookieOAuth2AuthorizationRequestRepository: HttpCookieOAuth2AuthorizationRequestRepository) extends SimpleUrlAuthenticationFailureHandler {

  /**
   * Field injection fills this after construction, and it is read only during failure handling.
   */
  @Autowired
  private var environment: Environment = _

  @throws[IOException]
  @throws[ServletException]
  override def onAuthenticationFailure(request: HttpServletRequest, response: HttpServletResponse, exception: AuthenticationException): Unit = {
    // A missing cookie and an unauthorized value both fall back to "/".
    val targetUrl = CookieUtils.getCookie(request, AuthenticationConstants.REDIRECT_URI_PARAM_COOKIE_NAME)
      .map(_.getValue)
      .filter(isAuthorizedRedirectUri)
      .getOrElse("/")

    // Example: target "/" with the message "denied" gives "/?error=denied".
    val uriTargetUrl = UriComponentsBuilder.fromUriString(targetUrl)
      .queryParam("error", exception.getLocalizedMessage)
      .build().toUriString

    // The cookies are cleared whichever way the target was chosen.
    httpCookieOAuth2AuthorizationRequestRepository.removeAuthorizationRequestCookies(request, response)
    getRedirectStrategy.sendRedirect(request, response, uriTargetUrl)
  }

  private def isAuthorizedRedirectUri(uri: String): Boolean = {
    // A malformed value makes URI.create throw, and Try turns that into false. Only the host,
    // ignoring case, and the port are compared, so scheme and path may differ, and an absent port
    // is -1.
    Try(URI.create(uri)).toOption.exists { clientRedirectUri =>
      val uiUri = environment.getProperty("app.oauth.authorizedRedirectUris[0]")
      val mobileAppUri = environment.getProperty("app.oauth.authorizedRedirectUris[1]")

      // Unset properties come back null and are dropped, so with neither configured nothing
      // matches, and a configured URI without a host never matches.
      List(uiUri, mobileAppUri).filter(_ != null).exists(redirectUri => {
        val authorizedURI = URI.create(redirectUri)
        authorizedURI.getHost != null &&
          authorizedURI.getHost.equalsIgnoreCase(clientRedirectUri.getHost) &&
          authorizedURI.getPort == clientRedirectUri.getPort
      })
    }
  }
}
