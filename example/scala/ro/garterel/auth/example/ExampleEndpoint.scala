package ro.garterel.auth.example

import org.springframework.beans.factory.annotation.Value
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.web.bind.annotation.RestController
import ro.garterel.auth.api.http.user.{RecoverEndpoint, UserEndpoint}
import ro.garterel.auth.models.{AuthConfirmation, User}
import ro.garterel.auth.security.captcha.ICaptchaService
import ro.garterel.auth.service.UserService

/** The user and recovery endpoints, with the confirmation mode of app.auth.confirmation. */
@RestController
class ExampleEndpoint(@Value("${app.auth.confirmation}") confirmation: AuthConfirmation,
                      protected val userService: UserService,
                      protected val authenticationManager: AuthenticationManager,
                      protected val captchaService: Option[ICaptchaService])
  extends UserEndpoint[User](confirmation) with RecoverEndpoint[User]
