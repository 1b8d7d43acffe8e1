/*
 * Adapts a User to OAuth2User: only username and email are copied from the wrapped user, and
 * attributes are returned as given.
 */
package ro.garterel.auth.models

import org.springframework.security.oauth2.core.user.OAuth2User

class SpringOAuth2User(val user: User, val attributes: java.util.Map[String, Object]) extends User with OAuth2User {
  username = user.username
  email = user.email

  override def getAttributes(): java.util.Map[String, Object] = attributes
}
