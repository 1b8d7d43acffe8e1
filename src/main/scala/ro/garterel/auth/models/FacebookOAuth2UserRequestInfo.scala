/*
 * Maps Facebook's attributes to id, email and first and last name, deriving both name parts from
 * one full-name value; a missing attribute throws.
 */
package ro.garterel.auth.models

class FacebookOAuth2UserRequestInfo(val attr: Map[String, Object]) extends OAuth2UserRequestInfo(attr) {

  override def getId: String = {
    attributes.getOrElse("id", throw new Exception("Cannot find user id")).asInstanceOf[String]
  }

  override def getFirstName: String = {
    // Takes every word before the last one: "Ada Mary Lovelace" gives "Ada Mary", while a name
    // with no space gives an empty first name.
    val fullname = attributes.getOrElse("name", throw new Exception("Cannot find user name")).asInstanceOf[String]
    if (fullname.contains(" ")) {
      fullname.split(" ").init.mkString(" ")
    } else {
      ""
    }
  }

  override def getLastName: String = {
    val fullname = attributes.getOrElse("name", throw new Exception("Cannot find user name")).asInstanceOf[String]
    if (fullname.contains(" ")) {
      // The last word only, "Lovelace" in that example.
      fullname.split(" ").last
    } else {
      ""
    }
  }

  override def getEmail: String = {
    attributes.getOrElse("email", throw new Exception("Cannot find user email")).asInstanceOf[String]
  }
}
