/*
 * Base class for the /users REST handlers: registration, reads, updates, password change, account
 * activation, and admin approval, disabling and deletion. A concrete subclass supplies the
 * UserService, an optional captcha service and an AuthenticationManager, and passes in the
 * AuthConfirmation that registration receives. Each handler delegates to the service, and most
 * wrap any failure in a UserException with a short message.
 */
package ro.garterel.auth.api.http.user

import grizzled.slf4j.Logging
import java.lang.Iterable
import javax.servlet.http.HttpServletRequest
import javax.validation.Valid

import org.springframework.http.{HttpStatus, ResponseEntity}
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.web.bind.annotation._
import ro.garterel.auth.api.http.{ActivateUserRequest, ChangePasswordRequest}
import ro.garterel.auth.exception.{UserException, UserNotFoundException}
import ro.garterel.auth.models._
import ro.garterel.auth.security.captcha.{CaptchaService, ICaptchaService}
import ro.garterel.auth.service.UserService

import scala.annotation.unused

@unused
abstract class UserEndpoint[T <: User](@unused private val authConfirmation: AuthConfirmation) extends Logging
{

  protected val userService: UserService

  /**
   * None skips the captcha check in createUser.
   */
  protected val captchaService: Option[ICaptchaService]

  protected val authenticationManager: AuthenticationManager

  final protected val basePath: String = "/users"

  @unused
  @PostMapping(path = Array("/users/register"))
  def createUser(@Valid @RequestBody user: T, httpServletRequest: HttpServletRequest): ResponseEntity[User] = {
    // getParameter yields null when the field is absent, and that null reaches processResponse
    // unchanged; the check runs before registerUser is called.
    val captchaToken = httpServletRequest.getParameter("g-recaptcha-response")
    captchaService.foreach(_.processResponse(captchaToken, CaptchaService.REGISTER_ACTION))
    // Option turns a missing origin header into None rather than null.
    userService.registerUser(user, authConfirmation, Option(httpServletRequest.getHeader("origin")))
    // Runs after registerUser, so the service works with the object as received; this same object,
    // not one from the service, becomes the 201 body.
    user.eraseCredentials()
    ResponseEntity.status(HttpStatus.CREATED).body(user)
  }

  @unused
  @GetMapping(path = Array("/users"))
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  def getAllUsers: ResponseEntity[Iterable[User]] = {
    val users: Iterable[User] = try {
      val all = userService.getAllUsers
      // Each user is altered in place before the collection is returned, and a failure here is
      // wrapped like a read failure.
      all.forEach(_.eraseCredentials())
      all
    } catch {
      case ex: Throwable =>
        throw UserException("Failed to read users", ex)
    }
    ResponseEntity.status(HttpStatus.OK).body(users)
  }

  @unused
  @GetMapping(path = Array("/users/{username}"))
  def getUser(@PathVariable("username") username: String): ResponseEntity[User] = {
    val user: User = try {
      userService.getUser(username)
        .map { user =>
          user.eraseCredentials()
          user
        }.getOrElse {throw UserNotFoundException(username)}
    } catch {
      // getOrElse throws the not-found exception inside this try, so it is rethrown as is; without
      // this case the Throwable case would wrap it in UserException.
      case ex: UserNotFoundException => throw ex
      case ex: Throwable => throw UserException("Failed to read user", ex)
    }
    ResponseEntity.status(HttpStatus.OK).body(user)
  }

  @unused
  @PutMapping(path = Array("/users"))
  def updateUser(@RequestBody user: T): ResponseEntity[User] = {
    try {
      userService.updateUser(user)
    } catch {
      case ex: Throwable => throw UserException("Failed to update user", ex)
    }
    // Whatever updateUser returns is dropped, and the reply echoes the request body.
    ResponseEntity.status(HttpStatus.CREATED).body(user)
  }

  @unused
  @PostMapping(path = Array("/users/changePassword"))
  def changePassword(@RequestBody changePasswordReq: ChangePasswordRequest): ResponseEntity[_] = {
    logger.info("Updating user password")
    // Sets this endpoint's manager on the service's mutable field just before changePassword, so
    // the service holds it when the change runs.
    userService.authenticationManager = authenticationManager
    userService.changePassword(changePasswordReq.oldPassword, changePasswordReq.password)
    ResponseEntity.ok().build()
  }

  @unused
  @PutMapping(path = Array("/users/activate"))
  @PreAuthorize("hasAuthority('ACTIVATE_USER_PRIVILEGE')")
  def selfConfirmAccount(@RequestBody activateUserRequest: ActivateUserRequest): ResponseEntity[User] = {
    // There is no try here, so service exceptions reach the caller unwrapped; access needs the
    // ACTIVATE_USER_PRIVILEGE authority rather than the admin role.
    val user = userService.selfConfirmAccount(activateUserRequest.username, activateUserRequest.token)
    ResponseEntity.status(HttpStatus.OK).body(user)
  }

  @unused
  @DeleteMapping(path = Array("users/{username}"))
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  def deleteUser(@PathVariable("username") username: String): ResponseEntity[User] = {
    try {
      userService.deleteUser(username)
    } catch {
      case ex: Throwable => throw UserException("Failed to delete user", ex)
    }
    ResponseEntity.ok().build()
  }

  @unused
  @GetMapping(path = Array("/users/pending"))
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  def getPendingUsers: ResponseEntity[Iterable[User]] = {
    val users = try {
      // Only users in PENDING_ADMIN_APPROVAL are listed, returned as the service gives them.
      userService.getUsersByStatus(UserStatus.PENDING_ADMIN_APPROVAL)
    } catch {
      case ex: Throwable => throw UserException("Failed to read pending users", ex)
    }
    ResponseEntity.status(HttpStatus.OK).body(users)
  }

  @unused
  @PostMapping(path = Array("/users/{username}/approve"))
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  def approveUser(@PathVariable("username") username: String): ResponseEntity[User] = {
    val user = try {
      // The body is the user that the service returns.
      userService.approveUser(username)
    } catch {
      case ex: Throwable => throw UserException("Failed to approve user", ex)
    }
    ResponseEntity.status(HttpStatus.OK).body(user)
  }

  @unused
  @PostMapping(path = Array("/users/{username}/disable"))
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  def disableUser(@PathVariable("username") username: String): ResponseEntity[User] = {
    val user: User = try {
      // As in approveUser, the body is the user the service returns, and any failure becomes a
      // UserException.
      userService.disableUser(username)
    } catch {
      case ex: Throwable => throw UserException("Failed to disable user", ex)
    }
    ResponseEntity.status(HttpStatus.OK).body(user)
  }
}
