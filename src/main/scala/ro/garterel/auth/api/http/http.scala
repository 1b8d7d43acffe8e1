/*
 * Request payloads for password and account-token operations, each rejecting any empty string
 * field at construction, when require throws IllegalArgumentException.
 */
package ro.garterel.auth.api

package object http {

  case class ForgotPasswordRequest(username: String) {
    // Only emptiness is checked, so a whitespace-only username such as " " is accepted.
    require(username.nonEmpty)
  }

  @scala.annotation.unused
  case class ResetPasswordRequest(newPassword: String, token: String, op: String) {
    require(newPassword.nonEmpty && token.nonEmpty && op.nonEmpty)
  }

  case class ResetForgottenPasswordRequest(token: String, password: String) {
    // A null field fails here with NullPointerException, not IllegalArgumentException.
    require(token.nonEmpty && password.nonEmpty)
  }

  case class ChangePasswordRequest(oldPassword: String, password: String) {
    require(oldPassword.nonEmpty && password.nonEmpty)
  }

  case class ValidateTokenRequest(username: String, token: String) {
    require(username.nonEmpty && token.nonEmpty)
  }

  case class ActivateUserRequest(username: String, token: String) {
    require(username.nonEmpty && token.nonEmpty)
  }

}
