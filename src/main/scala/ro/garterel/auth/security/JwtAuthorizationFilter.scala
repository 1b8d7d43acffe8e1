/*
 * Reads a bearer JWT on each request and, when one is present, places an authentication built from
 * its claims into the security context before passing the request on. The subject claim holds a
 * JSON-serialised user that Jackson reads into type T, whose class comes from its ClassTag at
 * runtime. The "role" claim supplies the granted authorities. Requests without a bearer header
 * continue unauthenticated.
 */
package ro.garterel.auth.security

import java.util.{Collection => jCollection}
import javax.servlet.FilterChain
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import com.fasterxml.jackson.databind.ObjectMapper
import io.jsonwebtoken._
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpHeaders
import org.springframework.security.authentication.{AuthenticationManager, UsernamePasswordAuthenticationToken}
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter
import ro.garterel.auth.service.TokenProvider

import scala.jdk.CollectionConverters._
import scala.reflect.{ClassTag,classTag}

@scala.annotation.unused
class JwtAuthorizationFilter[T:ClassTag](@Autowired @scala.annotation.unused private[this] val authManager: AuthenticationManager
                                         ,@Autowired @scala.annotation.unused private val tokenProvider: TokenProvider
                                        ,@Autowired @scala.annotation.unused private val jackson: ObjectMapper
                                        ) extends BasicAuthenticationFilter(authManager) {

  override def doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain): Unit = {
    val header = request.getHeader(HttpHeaders.AUTHORIZATION)
    // Matching is case-sensitive and needs the trailing space, so "bearer abc" or "Bearer" alone
    // is skipped.
    if (header != null && header.startsWith("Bearer ")) {
      val authentication = getAuthentication(request)
      // The context is set before the chain runs, so later filters and controllers see this user.
      SecurityContextHolder.getContext.setAuthentication(authentication)
    }
    // The chain always continues, whether or not an authentication was set.
    chain.doFilter(request, response)
  }

  @scala.annotation.unused
  private def getAuthentication(request: HttpServletRequest): UsernamePasswordAuthenticationToken = {
    // The whole header value, including the "Bearer " prefix, is handed over, so getJwtClaims must
    // strip it.
    val decodedToken: Claims = tokenProvider.getJwtClaims(request.getHeader(HttpHeaders.AUTHORIZATION))
    val userPayload = decodedToken.getSubject
    // T is erased at runtime, so its class comes from the ClassTag and the result is cast back to
    // T.
    val user = jackson.readValue(userPayload, classTag[T].runtimeClass).asInstanceOf[T]

    // The claim must hold a collection of strings, each becoming one authority; for example,
    // ["ADMIN","USER"] gives two SimpleGrantedAuthority values.
    val roles = decodedToken.get("role").asInstanceOf[jCollection[String]]
      .asScala
      .toList.map(authority => new SimpleGrantedAuthority(authority))

    // The three-argument constructor marks the token as authenticated, and no credentials are
    // kept.
    new UsernamePasswordAuthenticationToken(user, null, roles.asJava)
  }
}
