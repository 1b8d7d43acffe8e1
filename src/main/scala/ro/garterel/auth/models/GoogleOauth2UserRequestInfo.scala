/*
 * Maps Google's OpenID Connect claims to id, names and email. sub is the account's stable id, and
 * a missing claim throws instead of yielding null.
 */
package ro.garterel.auth.models

class GoogleOauth2UserRequestInfo(val attr: Map[String, Object]) extends OAuth2UserRequestInfo(attr) {

  override def getId: String = {
    attributes.getOrElse("sub", throw new Exception("Cannot find user id")).asInstanceOf[String]
  }

  override def getFirstName: String = {
    // Google supplies given and family names separately, so no splitting is needed.
    attributes.getOrElse("given_name", throw new Exception("Cannot find user name")).asInstanceOf[String]
  }

  override def getLastName: String = {
    attributes.getOrElse("family_name", throw new Exception("Cannot find user name")).asInstanceOf[String]
  }

  override def getEmail: String = {
    attributes.getOrElse("email", throw new Exception("Cannot find user email")).asInstanceOf[String]
  }
}
