package ro.garterel.auth

import org.springframework.http.HttpStatus
import org.springframework.security.core.AuthenticationException
import org.springframework.web.bind.annotation.ResponseStatus

import scala.annotation.unused

package object exception {

  /* U S E R   E X C E P T I O N S */
  abstract class UsersExceptions(message: String, cause: Throwable = null)
      extends RuntimeException(message, cause)

  /**
   * Takes a free-form message, unlike the username-based exceptions below, which build their own
   * text.
   */
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  case class UserException(message: String, cause: Throwable = null) extends UsersExceptions(message, cause)

  @ResponseStatus(value = HttpStatus.NOT_MODIFIED)
  @unused
  case class AddUserException(username: String, cause: Throwable = null)
    extends UsersExceptions(s"Failed to create User '$username'", cause)

  @ResponseStatus(value = HttpStatus.NOT_MODIFIED)
  case class UpdateUserException(username: String, cause: Throwable = null)
      extends UsersExceptions(s"Failed to update User '$username'", cause)

  @ResponseStatus(value = HttpStatus.NOT_FOUND)
  case class UserNotFoundException(username: String, cause: Throwable = null)
      extends UsersExceptions(s"User '$username' not found", cause)

  @ResponseStatus(value = HttpStatus.CONFLICT)
  case class UserAlreadyExistsException(username: String, cause: Throwable = null)
      extends UsersExceptions(s"User '$username' already exists", cause)

  @ResponseStatus(value = HttpStatus.NOT_MODIFIED)
  @unused
  case class DeleteUserException(username: String, cause: Throwable = null)
      extends UsersExceptions(s"Failed to delete User '$username'", cause)

  /* G R O U P   E X C E P T I O N S */
  abstract class GroupsException(message: String, cause: Throwable = null)
    extends RuntimeException(message, cause)

  @ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
  @unused
  case class GroupException(message: String, cause: Throwable = null)
    extends GroupsException(message, cause)

  @ResponseStatus(value = HttpStatus.NOT_FOUND)
  case class GroupNotFoundException(name: String, cause: Throwable = null)
    extends GroupsException(s"Group '$name' not found", cause)

  /**
   * Found by numeric id, so the message shows the id rather than a group name.
   */
  @ResponseStatus(value = HttpStatus.NOT_FOUND)
  case class GroupIdNotFoundException(id: Long, cause: Throwable = null)
    extends GroupsException(s"Group with id: '$id' not found", cause)

  /* F O R G O T   P A S S W O R D   E X C E P T I O N S */
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  case class ForgotPasswordException(message: String, cause: Throwable = null)
    extends RuntimeException(message, cause)

  /* O A U T H 2  E X C E P T I O N S */
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  case class OAuth2AuthenticationProcessingException(message: String, cause: Throwable = null)
    extends AuthenticationException(message, cause)

  /* G E N E R A L   E X C E P T I O N S */
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  case class BadRequestException(message: String, cause: Throwable = null)
    extends RuntimeException(message, cause)

}
