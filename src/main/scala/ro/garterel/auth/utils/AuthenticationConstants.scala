/*
 * Shared authentication constants: public endpoint paths, the OAuth2 cookie names, and the
 * privilege names both as plain strings and as Spring authorities.
 */
package ro.garterel.auth.utils

import org.springframework.security.core.authority.SimpleGrantedAuthority

object AuthenticationConstants {
  final val LOGIN_URL = "/login"
  final val SIGNUP_URL = "/users/register"
  final val FORGOT_PASSWORD_URL = "/forgot_password"
  final val RESET_PASSWORD_URL = "/forgot_password/reset_password"
  final val CHECK_TOKEN_VALIDITY_URL = "/forgot_password/validate_password_reset_token"
  final val OAUTH_BASE_URL = "/oauth/**"
  final val OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME: String = "oauth2_auth_request"
  final val REDIRECT_URI_PARAM_COOKIE_NAME: String = "redirect_uri"

  final val CHANGE_PASSWORD_ROLE = "CHANGE_PASSWORD_PRIVILEGE"
  final val ACTIVATE_USER_ROLE = "ACTIVATE_USER_PRIVILEGE"
  final val REGISTERED_USER_ROLE = "REGISTERED_USER_PRIVILEGE"

  /**
   * Each authority wraps the same text as the matching role string above, so renaming one means
   * renaming both.
   */
  final val CHANGE_PASSWORD_PRIVILEGE = new SimpleGrantedAuthority("CHANGE_PASSWORD_PRIVILEGE")
  final val ACTIVATE_USER_PRIVILEGE = new SimpleGrantedAuthority("ACTIVATE_USER_PRIVILEGE")
  final val REGISTERED_USER_PRIVILEGE = new SimpleGrantedAuthority("REGISTERED_USER_PRIVILEGE")
}
