/*
 * Wraps an attribute map, and subclasses derive the id, first name, last name and email from it.
 */
package ro.garterel.auth.models

abstract class OAuth2UserRequestInfo(protected val attributes: Map[String, AnyRef]) {
  def getAttributes: Map[String, AnyRef] = this.attributes

  def getId: String

  def getFirstName: String

  def getLastName: String

  def getEmail: String
}
