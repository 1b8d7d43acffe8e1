/*
 * Manages user accounts for Spring Security. It loads users with authorities merged from their
 * groups and their direct grants, creates, updates and deletes them, and handles registration,
 * activation, admin approval, disabling and password change or reset. Registration encodes the
 * password, assigns three starting privileges and picks an activation path; the email path saves
 * an activation token and mails a link that carries it together with a JWT. Password reset takes
 * three calls in order: createPasswordResetToken mails a link, validatePasswordResetToken checks
 * it and returns a JWT, and resetPassword then sets the new password for the user in the security
 * context. The mutable authenticationManager field and the thread's SecurityContextHolder are
 * state that several methods share.
 */
package ro.garterel.auth.service

import grizzled.slf4j.Logging

import java.sql.SQLIntegrityConstraintViolationException
import java.util.{Calendar, UUID}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.dao.DataIntegrityViolationException
import org.springframework.http.HttpStatus
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.authentication._
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.userdetails.{User => SpringUser, _}
import org.springframework.security.crypto.factory.PasswordEncoderFactories
import org.springframework.security.provisioning.UserDetailsManager
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.server.ResponseStatusException
import ro.garterel.auth.dal._
import ro.garterel.auth.exception.{ForgotPasswordException, UpdateUserException, UserAlreadyExistsException, UserException}
import ro.garterel.auth.models._
import ro.garterel.auth.utils.AuthenticationConstants._
import ro.garterel.auth.utils.GeneratedTokenUtils.calculateExpiryDate

import scala.annotation.unused
import scala.jdk.CollectionConverters._

@Service
class UserService(@Autowired val emailService: EmailService,
                  @Autowired val userRepository: UserRepository[User],
                  @Autowired val userAuthoritiesRepository: UserAuthoritiesRepository,
                  @Autowired val groupAuthoritiesRepository: GroupAuthoritiesRepository,
                  @Autowired val groupService: GroupService,
                  @Autowired val passwordResetTokenRepository: PasswordResetTokenRepository,
                  @Autowired val enableAccountTokenRepository: EnableAccountTokenRepository,
                  @Autowired val tokenProvider: TokenProvider) extends UserDetailsManager with Logging
{
  /**
   * Starts as null and nothing in this class assigns it; when it is set, changePassword first
   * re-authenticates with the old password, and when it is null that check is skipped.
   */
  var authenticationManager: AuthenticationManager = _

  def getUser(username: String): Option[User] = userRepository.findByUsernameIgnoreCase(username)

  def getAllUsers: java.util.List[User] = userRepository.findAll()

  // Used by Spring Security
  override def loadUserByUsername(username: String): UserDetails =
  {
    // The lookup ignores case, and the user's authorities are replaced with its group and direct
    // ones before it is returned, so callers always see authorities built from those repositories.
    userRepository.findByUsernameIgnoreCase(username) match {
      case Some(user) => setAuthoritiesToUser(user)
        user
      case _ => throw new UsernameNotFoundException(username)
    }
  }

  @Transactional
  override def createUser(user: UserDetails): Unit =
  {
    // The cast throws ClassCastException for any UserDetails that is not a User. The user row is
    // saved before its authority rows because the authority rows refer to the username.
    val usr = user.asInstanceOf[User]
    userRepository.save(usr)
    insertUserAuthorities(user)
  }

  @Transactional
  override def updateUser(user: UserDetails): Unit =
  {
    userRepository.findByUsernameIgnoreCase(user.getUsername) match {
      case Some(existingUser) =>
        // Old authorities are deleted under the stored username. The flush makes those deletes
        // reach the database before the inserts, so re-adding an authority the user already had
        // does not meet its old row.
        userAuthoritiesRepository.deleteAllByUsername(existingUser.username)
        userAuthoritiesRepository.flush()
        insertUserAuthorities(user)
        // The stored password is copied over the incoming one, so updateUser never changes a
        // password; only changePassword and resetPassword do.
        user.asInstanceOf[User].password = existingUser.password
        userRepository.save(user.asInstanceOf[User])
      case None => throw new UsernameNotFoundException(s"Username ${user.getUsername} missing")
    }
  }

  @Transactional
  override def deleteUser(username: String): Unit =
  {
    userRepository.deleteByUsernameIgnoreCase(username)
    userAuthoritiesRepository.deleteAllByUsername(username)
  }

  @Transactional
  override def changePassword(oldPassword: String, newPassword: String): Unit =
  {
    // The user whose password changes is whoever is authenticated on the current thread, not a
    // username passed in.
    val currentUser = SecurityContextHolder.getContext.getAuthentication
    if (currentUser == null)
    {
      throw new AccessDeniedException("Can't change password as no Authentication object found in context "
        + "for current user.")
    }
    val username: String = currentUser.getName
    logger.debug(s"Changing password for user '$username'")
    // If an authentication manager has been set, re-authenticate the user with the supplied password.
    if (authenticationManager != null)
    {
      logger.debug(s"Re-authenticating user '$username' for password change request.")
      try
        // Only BadCredentialsException is turned into UserException; any other authentication
        // failure propagates unchanged and the password is left as it was.
        authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(username, oldPassword))
      catch {
        case ex: BadCredentialsException =>
          logger.error(ex)
          throw new UserException("Old password is incorrect")
      }
    }
    else
      logger.debug("No authentication manager set. Password won't be re-checked.")

    userRepository.findByUsernameIgnoreCase(username) match {
      case Some(user) =>
        // The delegating encoder stores the hash with its algorithm id prefix, such as {bcrypt},
        // so it can later be matched by the same kind of encoder.
        val encoder = PasswordEncoderFactories.createDelegatingPasswordEncoder
        user.setPassword(encoder.encode(newPassword))
        userRepository.save(user)
        logger.debug("User password updated")
      case None => throw new IllegalStateException("Current user doesn't exist in database.")
    }
  }

  @Transactional
  override def userExists(username: String): Boolean = userRepository.findByUsernameIgnoreCase(username).nonEmpty

  def registerUser(user: User,
                   activationType: AuthConfirmation,
                   hostURL: Option[String]): Unit =
  {
    try {
      // The case-insensitive check stops most duplicates early; a duplicate that slips past it is
      // caught below as a DataIntegrityViolationException.
      if (userExists(user.username))
        throw new UserAlreadyExistsException(user.getUsername)

      val encoder = PasswordEncoderFactories.createDelegatingPasswordEncoder
      // A null password stays null rather than being encoded.
      if (user.password != null) user.password =
        encoder.encode(user.password)
      // These starting privileges are what insertUserAuthorities stores; later loads rebuild
      // authorities from the repositories instead.
      user.setAuthorities(
        Array(REGISTERED_USER_PRIVILEGE, ACTIVATE_USER_PRIVILEGE, CHANGE_PASSWORD_PRIVILEGE).toList.asJavaCollection)
      activationType match {
        case AuthConfirmation.EMAIL =>
          // A missing hostURL fails before anything is saved, and the generic catch below wraps it
          // in UserException.
          val origin = hostURL.getOrElse(throw new Exception("Missing required hostURL, necessary for Email confirmation"))
          user.enabled = false
          user.userStatus = UserStatus.PENDING_EMAIL_CONFIRMATION
          createUser(user)
          // The email is sent only after createUser, because sendAccountEmailConfirmation reloads
          // the user by name.
          sendAccountEmailConfirmation(user.username, origin)
        case AuthConfirmation.PHONE =>
          logger.error("Phone activation not implemented yet")
          user.enabled = false
          user.userStatus = UserStatus.PENDING_EMAIL_CONFIRMATION
          createUser(user)
        case AuthConfirmation.ADMIN_APPROVAL =>
          logger.info(s"User ${user.username} created, pending admin approval")
          user.enabled = false
          user.userStatus = UserStatus.PENDING_ADMIN_APPROVAL
          createUser(user)
        case AuthConfirmation.NONE =>
          logger.warn("Activation Disabled")
          user.enabled = true
          user.userStatus = UserStatus.ACTIVE
          createUser(user)
      }
    }
    catch {
      // Rethrown as is, so the Throwable case does not wrap it a second time.
      case ex: UserAlreadyExistsException => throw ex
      case daoEx: DataIntegrityViolationException =>
        // The SQL exception is looked for two causes down; a constraint violation there is
        // reported as a duplicate username, and any other cause becomes a UserException with that
        // cause's message.
        val cause = daoEx.getCause.getCause
        cause match {
          case exception: SQLIntegrityConstraintViolationException =>
            throw new UserAlreadyExistsException(user.getUsername, exception)
          case _ =>
            throw new UserException(cause.getMessage, cause)
        }
      // Any other failure is logged and rethrown as UserException with the same message.
      case ex: Throwable =>
        logger.error(ex.getMessage, ex)
        throw new UserException(ex.getMessage, ex)
    }
  }

  def createPasswordResetToken(username: String,
                               resetPasswordUrl: String): Unit =
  {
    // For a base of /app, username u1 and a token t, the link is
    // /app/reset-password?username=u1&token=t.
    val user = getUser(username).getOrElse(throw ForgotPasswordException("User not found"))
    val token = UUID.randomUUID.toString
    val url = s"${resetPasswordUrl}/reset-password?username=${user.username}&token=$token"
    val passwordResetToken = new PasswordResetToken(token, user)
    // The token is saved with its expiry before the email is sent, so the link already resolves
    // when it arrives.
    passwordResetToken.expiryDate = calculateExpiryDate(passwordResetToken.EXPIRATION)
    passwordResetTokenRepository.save(passwordResetToken)
    logger.debug(s"Created reset password token for ${user.username}")
    emailService.sendEmail(emailService.createEmailForResetPasswordLink(user.email, url))
  }

  // Change user password
  def resetPassword(newPassword: String,
                    tokenToDelete: String): Unit =
  {
    // The user comes from the security context principal, which must be a User; the .get throws
    // NoSuchElementException if that user is gone. The token is deleted only after the new
    // password is saved, and a missing token is just logged.
    val username = SecurityContextHolder.getContext.getAuthentication.getPrincipal.asInstanceOf[User].username
    val encoder = PasswordEncoderFactories.createDelegatingPasswordEncoder
    val user = userRepository.findByUsernameIgnoreCase(username).get
    user.password = encoder.encode(newPassword)
    userRepository.save(user)
    passwordResetTokenRepository.findByToken(tokenToDelete) match {
      case Some(token) =>
        passwordResetTokenRepository.delete(token)
      case None => logger.warn("Could not find or delete token");
    }
  }

  def validatePasswordResetToken(username: String, token: String): String =
  {
    // A missing token and a token issued for another username both raise ForgotPasswordException.
    val passwordResetToken = passwordResetTokenRepository.findByToken(token).getOrElse(throw ForgotPasswordException("Could not find the token"))
    if (passwordResetToken.user.username != username)
      throw ForgotPasswordException("Invalid token")
    val cal = Calendar.getInstance
    // The token counts as expired when its expiry is not later than now; an expiry equal to the
    // current millisecond already fails with 417.
    if ((passwordResetToken.expiryDate.getTime - cal.getTime.getTime) <= 0)
      throw new ResponseStatusException(HttpStatus.EXPECTATION_FAILED, "Token expired")

    val user = passwordResetToken.getUser
    // The JWT is built from the token's stored user and its authorities, with null credentials.
    val auth = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities)
    tokenProvider.createToken(auth)

  }

  def selfConfirmAccount(username: String, token: String): User =
  {
    // A missing token raises ForgotPasswordException and a username mismatch raises
    // UpdateUserException. The token's expiryDate is not consulted, and the token is deleted
    // before the account is enabled.
    val enableAccountToken = enableAccountTokenRepository.findByToken(token).getOrElse(throw ForgotPasswordException("Invalid token"))
    if (enableAccountToken.username != username)
      throw UpdateUserException("Invalid token")
    enableAccountTokenRepository.delete(enableAccountToken)
    val user = loadUserByUsername(username).asInstanceOf[User]

    enableUserAccount(user)
  }

  def sendAccountEmailConfirmation(username: String, hostURL: String): Unit =
  {
    logger.info(s"Sending activation email")
    val token = UUID.randomUUID.toString
    val enableAccountToken = new EnableAccountToken(token, username)
    enableAccountToken.expiryDate = calculateExpiryDate(enableAccountToken.EXPIRATION)
    enableAccountTokenRepository.save(enableAccountToken)
    val user = loadUserByUsername(username)
    val auth = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities)
    val jwtToken = tokenProvider.createToken(auth)
    // Besides building the JWT, this sets the new user as the authenticated principal on the
    // current thread, so later code in the same request runs as that user.
    SecurityContextHolder.getContext.setAuthentication(auth)
    // The link carries the username, the activation token and the JWT as query parameters.
    val url = s"$hostURL/activate?username=$username&token=$token&jwt=$jwtToken"
    logger.debug(s"Created AccountEnableToken for $username")
    emailService.sendEmail(emailService.createEmailForEnableAccountLink(user.asInstanceOf[User].email, url))
    logger.info(s"Activation email sent")
  }

  @unused
  def sendAccountPhoneConfirmation(@unused origin: String, @unused username: String): Unit =
  {

  }

  def approveUser(username: String): User = {
    val user = loadUserByUsername(username).asInstanceOf[User]
    // Only a user in PENDING_ADMIN_APPROVAL can be approved; any other status raises
    // UpdateUserException.
    if (user.userStatus != UserStatus.PENDING_ADMIN_APPROVAL) {
      throw UpdateUserException(s"User $username is not pending approval (current status: ${user.userStatus})")
    }
    logger.info(s"User $username approved by admin")
    enableUserAccount(user)
  }

  def disableUser(username: String): User = {
    val user = loadUserByUsername(username).asInstanceOf[User]
    user.enabled = false
    user.userStatus = UserStatus.DISABLED
    userRepository.save(user)
    logger.info(s"User $username disabled")
    // Credentials are erased after the save, so the stored password is kept and only the returned
    // object loses it.
    user.eraseCredentials()
    user
  }

  def getUsersByStatus(status: UserStatus): java.util.List[User] = {
    // All users are loaded and filtered in memory, keeping the order findAll returns.
    userRepository.findAll().asScala.filter(user => user.userStatus == status).asJava
  }

  private def setAuthoritiesToUser(user: User): Unit =
  {
    // Group authorities come first and direct ones second; an authority granted both ways appears
    // twice.
    val groupIds = groupService.findAllGroupsWithUser(user.username).map(c => c.id).asJavaCollection
    val groupAuthorities = groupAuthoritiesRepository.findAllByGroupIdIn(groupIds).asScala
      .map(authority => new SimpleGrantedAuthority(authority.authority))
    val userAuthorities = userAuthoritiesRepository.findUserAuthoritiesByUsername(user.username).asScala
      .map(authority => new SimpleGrantedAuthority(authority.authority))

    user.setAuthorities((groupAuthorities ++ userAuthorities).asJavaCollection)
  }

  private def insertUserAuthorities(userDetails: UserDetails): Unit =
  {
    val user = userDetails.asInstanceOf[User]
    // Each authority is saved on its own, so a duplicate only logs a warning and the remaining
    // authorities are still inserted.
    user.getAuthorities.forEach(auth => {
      try
        userAuthoritiesRepository.save(UserAuthority(auth.getAuthority, user.username))
      catch {
        case e: DataIntegrityViolationException =>
          logger.warn(s"Authority ${auth.getAuthority} already exists for ${user.username}")
        // Log warning, but continue adding roles
      }
    })
  }

  /**
   * Shared by self-confirmation and admin approval: the user is saved as enabled and ACTIVE, then
   * credentials are erased on the returned object only.
   */
  private def enableUserAccount(user: User): User = {
    user.enabled = true
    user.userStatus = UserStatus.ACTIVE
    userRepository.save(user)
    user.eraseCredentials()
    user
  }

}
