/*
 * Completes successful OAuth2 logins by redirecting to the client, with either a JWT or a status
 * message chosen by the user's account status. A redirect URI taken from the cookie must match the
 * host and port of one of the first two configured authorized URIs, or a BadRequestException stops
 * the login; with no cookie, the parent's default target URL is used. Once the URL is built, the
 * session's authentication attributes and the OAuth2 cookies are cleared and the redirect is sent,
 * unless the response is already committed.
 */
package ro.garterel.auth.security

import java.io.IOException
import java.net.URI
import javax.servlet.ServletException
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.env.Environment
import org.springframework.security.core.Authentication
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler
import org.springframework.stereotype.Component
import org.springframework.web.util.UriComponentsBuilder
import ro.garterel.auth.dal.HttpCookieOAuth2AuthorizationRequestRepository
import ro.garterel.auth.exception.BadRequestException
import ro.garterel.auth.models.{SpringOAuth2User, User, UserStatus}
import ro.garterel.auth.service.TokenProvider
import ro.garterel.auth.utils.{AuthenticationConstants, CookieUtils}

@Component
class OAuth2AuthenticationSuccessHandler(
                                          @Autowired val environment: Environment
                                          , @Autowired val tokenProvider: TokenProvider
                                          , @Autowired val httpCookieOAuth2AuthorizationRequestRepository: HttpCookieOAuth2AuthorizationRequestRepository
                                        ) extends SimpleUrlAuthenticationSuccessHandler() {

  @throws[IOException]
  @throws[ServletException]
  override def onAuthenticationSuccess(request: HttpServletRequest, response: HttpServletResponse, authentication: Authentication): Unit = {
    // The URL is built first, so a rejected redirect URI or a failing token creation throws before
    // the commit check.
    val targetUrl = determineTargetUrl(request, response, authentication)

    // A committed response cannot be redirected, and in that case the attribute and cookie cleanup
    // is skipped as well.
    if (response.isCommitted) {
      logger.debug(s"Response has already been committed. Unable to redirect to $targetUrl")
      return
    }

    clearAuthenticationAttributes(request, response)
    getRedirectStrategy.sendRedirect(request, response, targetUrl)
  }

  override protected def determineTargetUrl(request: HttpServletRequest, response: HttpServletResponse, authentication: Authentication): String = {
    val redirectUri = CookieUtils.getCookie(request, AuthenticationConstants.REDIRECT_URI_PARAM_COOKIE_NAME).map(_.getValue)

    // Only a present but unauthorized cookie is rejected, and an absent one falls back to the
    // default target.
    if (redirectUri.isDefined && !isAuthorizedRedirectUri(redirectUri.get)) {
      throw new BadRequestException("Sorry! We've got an Unauthorized Redirect URI " +
        "and can't proceed with the authentication")
    }

    // The parent's default target URL is "/" unless it has been configured.
    val targetUrl = redirectUri.getOrElse(getDefaultTargetUrl)

    // Check user status and generate token only if active
    val user = authentication.getPrincipal match {
      // OAuth2 logins carry a SpringOAuth2User wrapping the domain User, other logins may carry a
      // User directly, and any other principal throws.
      case oAuthUser: SpringOAuth2User => oAuthUser.user
      case regularUser: User => regularUser
      case _ => throw new IllegalStateException("Unexpected principal type in authentication")
    }

    // Only ACTIVE users get a token, and every other listed status gets "status" and "message"
    // parameters instead; for example, DISABLED with target "/" yields
    // "/?status=disabled&message=Your account has been disabled".
    user.getUserStatus() match {
      case UserStatus.ACTIVE =>
        // The token is made by the same provider the JSON login filter uses.
        val token = tokenProvider.createToken(authentication)
        UriComponentsBuilder.fromUriString(targetUrl)
          .queryParam("token", token)
          .build().toUriString

      case UserStatus.PENDING_ADMIN_APPROVAL =>
        UriComponentsBuilder.fromUriString(targetUrl)
          .queryParam("status", "pending_approval")
          .queryParam("message", "Your account is pending admin approval")
          .build().toUriString

      case UserStatus.PENDING_EMAIL_CONFIRMATION =>
        UriComponentsBuilder.fromUriString(targetUrl)
          .queryParam("status", "pending_email")
          .queryParam("message", "Please check your email to confirm your account")
          .build().toUriString

      case UserStatus.DISABLED =>
        UriComponentsBuilder.fromUriString(targetUrl)
          .queryParam("status", "disabled")
          .queryParam("message", "Your account has been disabled")
          .build().toUriString
    }
  }

  /**
   * The parent's one-argument version only clears the session attribute, while this overload also
   * removes the OAuth2 request cookies from the response.
   */
  protected def clearAuthenticationAttributes(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    super.clearAuthenticationAttributes(request)
    httpCookieOAuth2AuthorizationRequestRepository.removeAuthorizationRequestCookies(request, response)
  }

  private def isAuthorizedRedirectUri(uri: String) = {
    // This parse is not wrapped, so a malformed cookie value throws IllegalArgumentException out
    // of determineTargetUrl.
    val clientRedirectUri = URI.create(uri)

    val uiUri = environment.getProperty("app.oauth.authorizedRedirectUris[0]")
    val mobileAppUri = environment.getProperty("app.oauth.authorizedRedirectUris[1]")

    // A match needs the same host, ignoring case, and the same port, where an absent port is -1;
    // unset properties are dropped.
    List(uiUri, mobileAppUri).filter(_ != null).exists(redirectUri => {
      val authorizedURI = URI.create(redirectUri)
      authorizedURI.getHost.equalsIgnoreCase(clientRedirectUri.getHost) &&
        authorizedURI.getPort == clientRedirectUri.getPort
    })
  }
}
