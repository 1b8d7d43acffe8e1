/*
 * Wires Spring Security for the example: an authentication manager that checks passwords through
 * UserService, an optional captcha service, and one stateless filter chain. The chain lets the
 * login, signup, forgot-password, token-check and OAuth base URLs through, requires authentication
 * everywhere else, and answers missing authentication with a bare 401. Both JWT filters share the
 * manager and TokenProvider. OAuth2 login uses the cookie request repository,
 * ExampleOAuth2UserService and the two handlers.
 */
package ro.garterel.auth.example

import com.fasterxml.jackson.databind.ObjectMapper
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.{Bean, Configuration}
import org.springframework.http.HttpStatus
import org.springframework.security.authentication.{AuthenticationManager, ProviderManager}
import org.springframework.security.authentication.dao.DaoAuthenticationProvider
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.crypto.factory.PasswordEncoderFactories
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.HttpStatusEntryPoint
import ro.garterel.auth.dal.HttpCookieOAuth2AuthorizationRequestRepository
import ro.garterel.auth.models.User
import ro.garterel.auth.security.captcha.{CaptchaService, ICaptchaService}
import ro.garterel.auth.security.{JwtAuthenticationFilter, JwtAuthorizationFilter, OAuth2AuthenticationFailureHandler, OAuth2AuthenticationSuccessHandler}
import ro.garterel.auth.service.{TokenProvider, UserService}
import ro.garterel.auth.utils.AuthenticationConstants._

@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
class SecurityConfig {

  @Bean
  def authenticationManager(userService: UserService): AuthenticationManager = {
    val provider = new DaoAuthenticationProvider()
    provider.setUserDetailsService(userService)
    // The delegating encoder picks the algorithm from the {id} prefix of a stored hash and encodes
    // new passwords with bcrypt, so a stored hash without a prefix fails to match.
    provider.setPasswordEncoder(PasswordEncoderFactories.createDelegatingPasswordEncoder)
    new ProviderManager(provider)
  }

  /** The captcha service the endpoints get: Some when app.auth.captcha is on. */
  @Bean
  def captcha(captchaService: CaptchaService, @Value("${app.auth.captcha}") on: Boolean): Option[ICaptchaService] =
    // When app.auth.captcha is false this gives None, though CaptchaService is still created so it
    // can be injected here.
    Option.when(on)(captchaService)

  @Bean
  def filterChain(http: HttpSecurity,
                  authenticationManager: AuthenticationManager,
                  tokenProvider: TokenProvider,
                  objectMapper: ObjectMapper,
                  captcha: Option[ICaptchaService],
                  requestRepository: HttpCookieOAuth2AuthorizationRequestRepository,
                  oAuth2UserService: ExampleOAuth2UserService,
                  successHandler: OAuth2AuthenticationSuccessHandler,
                  failureHandler: OAuth2AuthenticationFailureHandler): SecurityFilterChain = {
    // CSRF checks are off and no HttpSession is made, so each request is judged only by what it
    // carries; the permitted matchers must come before anyRequest.
    http.csrf().disable()
      .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
      .and().exceptionHandling().authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED))
      .and().authorizeRequests()
      .antMatchers(LOGIN_URL, SIGNUP_URL, FORGOT_PASSWORD_URL, CHECK_TOKEN_VALIDITY_URL, OAUTH_BASE_URL).permitAll()
      .anyRequest().authenticated()
      .and()
      .addFilter(JwtAuthenticationFilter(authenticationManager, tokenProvider, LOGIN_URL, captcha))
      .addFilter(new JwtAuthorizationFilter[User](authenticationManager, tokenProvider, objectMapper))
      .oauth2Login()
      .authorizationEndpoint().authorizationRequestRepository(requestRepository)
      .and().userInfoEndpoint().userService(oAuth2UserService)
      .and().successHandler(successHandler).failureHandler(failureHandler)
    http.build()
  }
}
