/*
 * Carries the username and password submitted for a login.
 */
package ro.garterel.auth.models

case class LoginRequest(username: String, password: String)
