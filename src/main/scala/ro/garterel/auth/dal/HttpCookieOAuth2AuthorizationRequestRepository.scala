/*
 * Stores the pending OAuth2 authorization request in a browser cookie, serialized by CookieUtils,
 * plus a second cookie with the redirect URI for after login. Spring Security saves the request
 * before redirecting to the provider and loads or removes it on the callback.
 */
package ro.garterel.auth.dal

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}
import org.springframework.security.oauth2.client.web.AuthorizationRequestRepository
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest
import org.springframework.stereotype.Component
import ro.garterel.auth.utils.AuthenticationConstants._
import ro.garterel.auth.utils.CookieUtils

@Component
class HttpCookieOAuth2AuthorizationRequestRepository extends AuthorizationRequestRepository[OAuth2AuthorizationRequest] {

  /**
   * Lifetime of both cookies in seconds; a login that comes back from the provider after ten
   * minutes finds no stored request.
   */
  private val cookieExpireSeconds = 600

  /**
   * Returns null when the cookie is absent, which the interface treats as no pending request.
   */
  override def loadAuthorizationRequest(httpServletRequest: HttpServletRequest): OAuth2AuthorizationRequest = {
    CookieUtils
      .getCookie(httpServletRequest, OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME)
      .map(cookie => CookieUtils.deserialize(cookie, classOf[OAuth2AuthorizationRequest]))
      .orNull
  }

  override def saveAuthorizationRequest(authorizationRequest: OAuth2AuthorizationRequest, request: HttpServletRequest, response: HttpServletResponse): Unit = {
    // A null request signals that the pending one should be forgotten, so both cookies are deleted
    // instead of written.
    if (authorizationRequest == null) {
      CookieUtils.deleteCookie(request, response, OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME)
      CookieUtils.deleteCookie(request, response, REDIRECT_URI_PARAM_COOKIE_NAME)
      return
    }

    CookieUtils.addCookie(response, OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME, CookieUtils.serialize(authorizationRequest), cookieExpireSeconds)
    // Read from a request parameter with the cookie's own name; a missing or empty value writes
    // nothing and leaves any earlier redirect cookie in place.
    val redirectUriAfterLogin = request.getParameter(REDIRECT_URI_PARAM_COOKIE_NAME)
    if (redirectUriAfterLogin != null && redirectUriAfterLogin.nonEmpty) {
      CookieUtils.addCookie(response, REDIRECT_URI_PARAM_COOKIE_NAME, redirectUriAfterLogin, cookieExpireSeconds)
    }
  }

  /**
   * Only reads the request back; the cookies stay until removeAuthorizationRequestCookies runs or
   * they expire.
   */
  override def removeAuthorizationRequest(httpServletRequest: HttpServletRequest): OAuth2AuthorizationRequest = this.loadAuthorizationRequest(httpServletRequest)

  def removeAuthorizationRequestCookies(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    CookieUtils.deleteCookie(request, response, OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME)
    CookieUtils.deleteCookie(request, response, REDIRECT_URI_PARAM_COOKIE_NAME)
  }
}
