/*
 * Turns a JSON login POST into a Spring Security authentication and answers with a JWT.
 * attemptAuthentication may first check a captcha token, then reads username and password from the
 * request body and passes them to the AuthenticationManager. The parent filter then calls
 * successfulAuthentication, which writes the token as a JSON object, or
 * unsuccessfulAuthentication, which writes a 401 with the failure message. The companion's apply
 * limits the filter to POST requests on one path.
 */
package ro.garterel.auth.security

import java.io.IOException
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}
import javax.servlet.{FilterChain, ServletException}

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import org.springframework.http.HttpStatus
import org.springframework.security.authentication.{AuthenticationManager, UsernamePasswordAuthenticationToken}
import org.springframework.security.core.{Authentication, AuthenticationException}
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter
import org.springframework.security.web.util.matcher.AntPathRequestMatcher
import ro.garterel.auth.models.LoginRequest
import ro.garterel.auth.security.captcha.{CaptchaService, ICaptchaService}
import ro.garterel.auth.service.TokenProvider

class JwtAuthenticationFilter(private val authenticationManager: AuthenticationManager, private val tokenProvider: TokenProvider, private val captchaService: Option[ICaptchaService]) extends UsernamePasswordAuthenticationFilter {

  @throws[IOException]
  @throws[ServletException]
  override def successfulAuthentication(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain, authentication: Authentication): Unit = {
    // The token is built from the authenticated principal, and the chain is not continued, so this
    // JSON body is the whole response.
    val token = tokenProvider.createToken(authentication)
    response.setContentType("application/json")
    response.setCharacterEncoding("UTF-8")
    response.getWriter.write(s"""{"token":"$token"}""")
  }

  override def unsuccessfulAuthentication(request: HttpServletRequest, response: HttpServletResponse, failed: AuthenticationException): Unit = {
    response.setContentType("text/plain")
    response.setCharacterEncoding("UTF-8")
    // Status 401, with the exception's message text as the plain-text body.
    response.setStatus(HttpStatus.UNAUTHORIZED.value)
    response.getWriter.write(failed.getMessage)
  }

  @throws[RuntimeException]
  override def attemptAuthentication(request: HttpServletRequest, response: HttpServletResponse): Authentication = {
    // With no captcha service the check is skipped, and if processResponse throws, the exception
    // leaves before the body is read.
    if (captchaService.isDefined) {
      val captchaToken = request.getParameter("g-recaptcha-response")
      captchaService.foreach(_.processResponse(captchaToken, CaptchaService.LOGIN_ACTION))
    }

    // The body is parsed as JSON into LoginRequest, and a new mapper with the Scala module is
    // built on every attempt.
    val credentials = new ObjectMapper().registerModule(DefaultScalaModule).readValue(request.getInputStream, classOf[LoginRequest])
    val authRequest = new UsernamePasswordAuthenticationToken(credentials.username, credentials.password)
    // The parent's details source attaches request details, such as the remote address, to the
    // token before it is authenticated.
    setDetails(request, authRequest)
    // This uses the injected manager, and an AuthenticationException thrown here makes the parent
    // call unsuccessfulAuthentication.
    this.authenticationManager.authenticate(authRequest)
  }
}

@scala.annotation.unused
object JwtAuthenticationFilter {
  def apply(authenticationManager: AuthenticationManager, tokenProvider: TokenProvider, url: String, captchaService: Option[ICaptchaService] = None): JwtAuthenticationFilter = {
    val result = new JwtAuthenticationFilter(authenticationManager,tokenProvider, captchaService)
    // Only a POST on this path triggers attemptAuthentication: for url "/login", POST /login is
    // handled while GET /login passes through untouched.
    result.setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher(url, "POST"))
    result
  }
}
