/*
 * Picks the provider-specific wrapper for OAuth2 user attributes from the client registration id,
 * case-insensitively.
 */
package ro.garterel.auth.utils

import ro.garterel.auth.exception.{OAuth2AuthenticationProcessingException}
import ro.garterel.auth.models.{AuthProvider, FacebookOAuth2UserRequestInfo, GoogleOauth2UserRequestInfo, OAuth2UserRequestInfo}

object OAuth2UserInfoFactory {
  def getOAuth2UserInfo(registrationId: String, attributes: Map[String, AnyRef]): OAuth2UserRequestInfo = {
    // The id is lowercased first, so "Google" and "GOOGLE" both resolve to AuthProvider.google.
    val provider: AuthProvider = AuthProvider.valueOf(registrationId.toLowerCase)
      provider match {
      case AuthProvider.google => new GoogleOauth2UserRequestInfo(attributes)
      case AuthProvider.facebook => new FacebookOAuth2UserRequestInfo(attributes)
      // Any other provider is rejected with an authentication processing exception.
      case _ => throw new OAuth2AuthenticationProcessingException("Sorry! Login with " + registrationId + " is not supported yet.")
    }
  }

}
