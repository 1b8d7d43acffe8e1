/*
 * Maps an OAuth2 login onto a local user record. loadUser fetches the provider's attributes,
 * parses them into a provider-specific info object, and requires an email. It then either reloads
 * the existing account with that email, or builds a new one through the subclass's userFactory and
 * registers it through UserService. Any non-authentication failure is rethrown as
 * InternalAuthenticationServiceException, so the login flow only sees authentication exceptions.
 */
package ro.garterel.auth.service

import org.springframework.security.authentication.InternalAuthenticationServiceException
import org.springframework.security.core.AuthenticationException
import org.springframework.security.oauth2.client.userinfo.{DefaultOAuth2UserService, OAuth2UserRequest}
import org.springframework.security.oauth2.core.user.OAuth2User
import org.springframework.stereotype.Service
import ro.garterel.auth.dal.UserRepository
import ro.garterel.auth.exception.OAuth2AuthenticationProcessingException
import ro.garterel.auth.models._
import ro.garterel.auth.utils.OAuth2UserInfoFactory

import scala.jdk.CollectionConverters._

@Service
abstract class OAuth2UserService[T <: User](userService: UserService,
                                            userRepository: UserRepository[T],
                                            authConfirmation: AuthConfirmation = AuthConfirmation.NONE)
  extends DefaultOAuth2UserService {

  /**
   * Subclasses decide how a new T is built from the request and the parsed provider info. The
   * provider field is set afterwards by processOAuth2User.
   */
  def userFactory(userRequest: OAuth2UserRequest, userRequestInfo: OAuth2UserRequestInfo): T

  override def loadUser(oAuth2UserRequest: OAuth2UserRequest): OAuth2User = {
    val oAuth2User: OAuth2User = super.loadUser(oAuth2UserRequest)
    try {
      processOAuth2User(oAuth2UserRequest, oAuth2User)
    } catch {
      // Authentication exceptions pass through unchanged so their messages reach the login failure
      // handling.
      case ex: AuthenticationException => throw ex
      case ex: Exception =>
        throw new InternalAuthenticationServiceException(ex.getMessage, ex.getCause)
    }
  }

  private def processOAuth2User(oAuth2UserRequest: OAuth2UserRequest, oAuth2User: OAuth2User): OAuth2User = {

    // The registration id selects the parser for the provider's attribute map.
    val oAuth2UserInfo = OAuth2UserInfoFactory.getOAuth2UserInfo(oAuth2UserRequest.getClientRegistration.getRegistrationId, oAuth2User.getAttributes.asScala.toMap)
    if (oAuth2UserInfo.getEmail.isEmpty)
      throw new OAuth2AuthenticationProcessingException("Email not found from OAuth2 provider")

    val user = userRepository.findByEmailIgnoreCase(oAuth2UserInfo.getEmail) match {
      case Some(existingUser) =>
        // The registration id must name an AuthProvider constant, for example "google" only if
        // such a constant exists. Otherwise valueOf throws and loadUser reports it as an internal
        // authentication error.
        val requestProvider = AuthProvider.valueOf(oAuth2UserRequest.getClientRegistration.getRegistrationId)
        if (existingUser.provider != requestProvider)
          throw new OAuth2AuthenticationProcessingException(s"Looks like you're signed up with ${existingUser.provider} account. Please use your ${existingUser.provider} account to login.")
        // Reloads the account through UserService rather than using the repository entity, then
        // casts it to T.
        userService.loadUserByUsername(existingUser.username).asInstanceOf[T]
      case None =>
        val newUser: T = userFactory(oAuth2UserRequest, oAuth2UserInfo)
        newUser.provider = AuthProvider.valueOf(oAuth2UserRequest.getClientRegistration.getRegistrationId)
        // Registration uses the confirmation mode given to the constructor, which is NONE by
        // default.
        userService.registerUser(newUser, authConfirmation, None)
        newUser
    }
    new SpringOAuth2User(user, oAuth2User.getAttributes)
  }
}
