package ro.garterel.auth.example

import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest
import org.springframework.stereotype.Service
import ro.garterel.auth.dal.UserRepository
import ro.garterel.auth.models.{OAuth2UserRequestInfo, User}
import ro.garterel.auth.service.{OAuth2UserService, UserService}

/** Makes a new user, named by its email, from what Google or Facebook tells of the person. */
@Service
class ExampleOAuth2UserService(userService: UserService, userRepository: UserRepository[User])
  extends OAuth2UserService[User](userService, userRepository) {

  override def userFactory(userRequest: OAuth2UserRequest, info: OAuth2UserRequestInfo): User = {
    val user = new User()
    user.username = info.getEmail
    user.email = info.getEmail
    user.firstName = info.getFirstName
    user.lastName = info.getLastName
    user
  }
}
