/*
 * Issues and reads signed HS512 JWTs whose subject is the authenticated user serialized as JSON
 * and whose "role" claim lists that user's authority names. The signing secret and lifetime come
 * from the Spring environment once, at construction, and the same secret-derived key both signs
 * and verifies. createToken feeds the tokens that getJwtClaims and validateToken later parse.
 */
package ro.garterel.auth.service

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import grizzled.slf4j.Logging
import io.jsonwebtoken.{Claims, ExpiredJwtException, Jwts, MalformedJwtException, SignatureAlgorithm, UnsupportedJwtException}
import io.jsonwebtoken.security.{Keys, SignatureException}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.env.Environment
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Service
import ro.garterel.auth.models.{SpringOAuth2User, User, UserStatus}

import scala.jdk.CollectionConverters._
import java.util.Date

@Service
class TokenProvider(@Autowired var env: Environment) extends Logging {

  /**
   * The same bytes become the HMAC key for signing and parsing, so changing this property
   * invalidates every token already issued.
   */
  private val secret: String = env.getProperty("app.auth.tokenSecret")

  /**
   * Lifetime in milliseconds; for example 3600000 makes each token expire one hour after it is
   * created.
   */
  private val expirationTime: Long = env.getProperty("app.auth.tokenExpirationMSec").toLong

  def createToken(authentication: Authentication): String = {
    val user = authentication.getPrincipal match {
      case p: SpringOAuth2User  => p.user
      case u: User  => u
    }

    // Disabled accounts get no token; the exception propagates to the caller.
    if(user.userStatus == UserStatus.DISABLED) throw new RuntimeException()

    val roles = user.getAuthorities().asScala.map(_.getAuthority).asJavaCollection

    // Credentials are cleared before the user is written to JSON, so they do not end up in the
    // token subject.
    user.eraseCredentials()
    val userPayload: String = new ObjectMapper()
      .registerModule(DefaultScalaModule)
      .writeValueAsString(user)

    // jjwt rejects HS512 with a key shorter than 512 bits, so the secret must be at least 64
    // bytes.
    val secretKey = Keys.hmacShaKeyFor(secret.getBytes)

    Jwts.builder()
      .setSubject(userPayload)
      .claim("role", roles)
      .setExpiration(new Date(System.currentTimeMillis() + expirationTime))
      .signWith(secretKey, SignatureAlgorithm.HS512)
      .compact()
  }

  def getJwtClaims(token: String): Claims = {
    Jwts.parser()
      .setSigningKey(Keys.hmacShaKeyFor(secret.getBytes))
      .parseClaimsJws(token.replace("Bearer ", ""))
      .getBody
  }

  @scala.annotation.unused
  def validateToken(authToken: String): Boolean = {
    try {
      // Unlike getJwtClaims, the string is parsed as given, with no "Bearer " stripping; the
      // listed failures are logged and mapped to false.
      Jwts.parser().setSigningKey(Keys.hmacShaKeyFor(secret.getBytes)).parseClaimsJws(authToken)
      true
    } catch {
      case ex: SignatureException =>
        logger.error("Invalid JWT signature")
        false
      case ex: MalformedJwtException =>
        logger.error("Invalid JWT token")
        false
      case ex: ExpiredJwtException =>
        logger.error("Expired JWT token")
        false
      case ex: UnsupportedJwtException =>
        logger.error("Unsupported JWT token")
        false
      case ex: IllegalArgumentException =>
        logger.error("JWT claims string is empty.")
        false
    }
  }
}
