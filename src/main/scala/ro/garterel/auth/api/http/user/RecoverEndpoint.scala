/*
 * Exposes a password recovery flow as three POST handlers: request a reset token for a username,
 * check a username and token, and set a new password with a token. Each handler passes its body
 * straight to the UserService supplied by the mixing-in class and lets service exceptions
 * propagate.
 */
package ro.garterel.auth.api.http.user

import grizzled.slf4j.Logging
import javax.servlet.http.HttpServletRequest

import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.{PostMapping, RequestBody}
import ro.garterel.auth.api.http.{ForgotPasswordRequest, ResetForgottenPasswordRequest, ValidateTokenRequest}
import ro.garterel.auth.models.User
import ro.garterel.auth.service.UserService

import scala.annotation.unused

@unused
trait RecoverEndpoint[T <: User] extends Logging {

  protected val userService: UserService

  @unused
  @PostMapping(path = Array("/forgot_password"))
  def forgotPassword(@RequestBody forgotPasswordReq: ForgotPasswordRequest, httpServletRequest: HttpServletRequest): ResponseEntity[AnyRef] = {
    // Passed to the service as is; getHeader returns null when the request has no origin header.
    val origin: String = httpServletRequest.getHeader("origin")
    logger.info(s"Processing Forgot Password request for ${forgotPasswordReq.username}")
    userService.createPasswordResetToken(forgotPasswordReq.username, origin)
    // The reply is an empty 200 whatever the service did, unless it threw.
    ResponseEntity.ok().build
  }

  @unused
  @PostMapping(path = Array("/forgot_password/reset_password"))
  def resetPassword(@RequestBody resetPasswordReq: ResetForgottenPasswordRequest): ResponseEntity[_] = {
    logger.info("Processing Reset Password request")
    userService.resetPassword(resetPasswordReq.password, resetPasswordReq.token)
    ResponseEntity.ok().build
  }

  @unused
  @PostMapping(path = Array("/forgot_password/validate_password_reset_token"))
  def validatePasswordResetToken(@RequestBody validateTokenRequest: ValidateTokenRequest): ResponseEntity[Map[String, String]] = {
    val jwt = userService.validatePasswordResetToken(validateTokenRequest.username, validateTokenRequest.token)
    // The service's result is sent as the only entry of the map, under the key token.
    ResponseEntity.ok(Map("token" -> jwt))
  }
}
