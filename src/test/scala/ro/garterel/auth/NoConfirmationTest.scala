/*
 * Covers the default mode, in which registration activates at once. It checks login, bearer
 * access, admin reads and deletes, password change and mailed reset, group management through
 * GroupService, and TokenProvider.validateToken. Each test registers its own usernames, since
 * registering a name twice fails with 409.
 */
package ro.garterel.auth

import java.util.Base64

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import ro.garterel.auth.exception.GroupNotFoundException
import ro.garterel.auth.service.{GroupService, TokenProvider}

import scala.jdk.CollectionConverters._

class NoConfirmationTest extends ExampleClient {

  @Autowired
  var groupService: GroupService = _

  @Autowired
  var tokenProvider: TokenProvider = _

  /**
   * Decodes the JWT payload, the second dot-separated part, as plain text so tests can search it
   * for authority names; the signature is not checked here.
   */
  def roles(jwt: String): String = new String(Base64.getUrlDecoder.decode(jwt.split('.')(1)))

  @Test
  def registerActivatesAndLoginGivesToken(): Unit = {
    val registered = register("ann", "pw-ann")
    assertEquals(201, registered.statusCode, registered.body)
    assertEquals("ACTIVE", json(registered).get("userStatus").asText)
    assertTrue(json(registered).get("password").isNull)
    assertFalse(token("ann", "pw-ann").isEmpty)

    assertEquals(401, login("ann", "wrong").statusCode)
    // ANN against the existing ann still gives 409, so usernames clash regardless of case.
    assertEquals(409, register("ANN", "other").statusCode)
  }

  @Test
  def invalidBodiesAreRefused(): Unit = {
    assertEquals(400, call("POST", "/users/register", """{"username":"bea","password":"pw","email":""}""").statusCode)
    assertEquals(400, call("POST", "/forgot_password", """{"username":""}""").statusCode)
  }

  @Test
  def bearerTokenCarriesPrincipalAndRoles(): Unit = {
    register("cid", "pw-cid")
    val jwt = token("cid", "pw-cid")
    val own = call("GET", "/users/cid", token = jwt)
    assertEquals(200, own.statusCode, own.body)
    assertEquals("cid@example.test", json(own).get("email").asText)
    // Unknown user gives 404; listing all users needs admin, so 403; and no token at all gives the
    // 401 set in SecurityConfig.
    assertEquals(404, call("GET", "/users/nobody", token = jwt).statusCode)
    assertEquals(403, call("GET", "/users", token = jwt).statusCode)
    assertEquals(401, call("GET", "/users/cid").statusCode)
  }

  @Test
  def adminReadsUpdatesAndDeletesUsers(): Unit = {
    register("dan", "pw-dan")
    register("eve", "pw-eve")
    val admin = promote("dan", "pw-dan")
    assertTrue(roles(admin).contains("ROLE_ADMIN"))
    // After promote the token holds ROLE_ADMIN and no longer REGISTERED_USER_PRIVILEGE, since the
    // PUT sent a new authorities list.
    assertFalse(roles(admin).contains("REGISTERED_USER_PRIVILEGE"))

    val users = json(call("GET", "/users", token = admin))
    assertTrue(users.findValuesAsText("username").containsAll(List("dan", "eve").asJava))
    // findValues collects the password field of every listed user, and each one must be JSON null.
    assertTrue(users.findValues("password").asScala.forall(_.isNull))

    assertEquals(200, call("DELETE", "/users/eve", token = admin).statusCode)
    assertEquals(401, login("eve", "pw-eve").statusCode)
  }

  @Test
  def changePasswordNeedsTheOldOne(): Unit = {
    register("fay", "pw-fay")
    val jwt = token("fay", "pw-fay")
    assertNotEquals(200, call("POST", "/users/changePassword", """{"oldPassword":"bad","password":"new-fay"}""", jwt).statusCode)
    assertEquals(200, call("POST", "/users/changePassword", """{"oldPassword":"pw-fay","password":"new-fay"}""", jwt).statusCode)
    assertEquals(401, login("fay", "pw-fay").statusCode)
    token("fay", "new-fay")
  }

  @Test
  def forgottenPasswordIsResetThroughTheMailedToken(): Unit = {
    register("gus", "pw-gus")
    val origin = Map("Origin" -> "http://localhost:3000")
    assertEquals(500, call("POST", "/forgot_password", """{"username":"nobody"}""", headers = origin).statusCode)
    assertEquals(200, call("POST", "/forgot_password", """{"username":"gus"}""", headers = origin).statusCode)
    val resetToken = "token=([0-9a-f-]+)".r.findFirstMatchIn(lastMailTo("gus@example.test")).get.group(1)

    val validate = "/forgot_password/validate_password_reset_token"
    assertNotEquals(200, call("POST", validate, """{"username":"gus","token":"wrong"}""").statusCode)
    // A valid reset token paired with another user's name is refused too, so the token is tied to
    // the user it was mailed to.
    assertNotEquals(200, call("POST", validate, s"""{"username":"ann","token":"$resetToken"}""").statusCode)
    // Validation returns a JWT, which is then sent as bearer together with the reset token to set
    // the new password.
    val jwt = json(call("POST", validate, s"""{"username":"gus","token":"$resetToken"}""")).get("token").asText
    val reset = call("POST", "/forgot_password/reset_password", s"""{"token":"$resetToken","password":"new-gus"}""", jwt)
    assertEquals(200, reset.statusCode, reset.body)
    token("gus", "new-gus")
  }

  @Test
  def groupAuthoritiesReachTheMembersToken(): Unit = {
    register("hal", "pw-hal")
    // The group starts with ROLE_STAFF, is renamed, then gains ROLE_CREW, so hal's token must
    // carry both: authorities and membership survive the rename.
    groupService.createGroup("staff", List[GrantedAuthority](new SimpleGrantedAuthority("ROLE_STAFF")).asJava)
    groupService.renameGroup("staff", "crew")
    groupService.addGroupAuthority("crew", new SimpleGrantedAuthority("ROLE_CREW"))
    groupService.addUserToGroup("hal", "crew")
    assertEquals(List("hal").asJava, groupService.findUsersInGroup("crew"))
    assertTrue(groupService.findAllGroups().contains("crew"))
    val halRoles = roles(token("hal", "pw-hal"))
    assertTrue(halRoles.contains("ROLE_STAFF"))
    assertTrue(halRoles.contains("ROLE_CREW"))

    groupService.removeGroupAuthority("crew", new SimpleGrantedAuthority("ROLE_CREW"))
    groupService.removeUserFromGroup("hal", "crew")
    assertTrue(groupService.findUsersInGroup("crew").isEmpty)
    // Removing ROLE_CREW and hal leaves the group with no members and only ROLE_STAFF.
    assertEquals(List("ROLE_STAFF"), groupService.findGroupAuthorities("crew").asScala.map(_.getAuthority))

    groupService.deleteGroup("crew")
    assertFalse(groupService.findAllGroups().contains("crew"))
    assertThrows(classOf[GroupNotFoundException], () => groupService.deleteGroup("crew"))
  }

  @Test
  def validateTokenRefusesBadTokens(): Unit = {
    register("ida", "pw-ida")
    val jwt = token("ida", "pw-ida")
    assertTrue(tokenProvider.validateToken(jwt))
    // The last four characters of the signature are replaced, AAAA or BBBB, whichever differs, so
    // the token text really changes and must fail.
    assertFalse(tokenProvider.validateToken(jwt.dropRight(4) + (if (jwt.endsWith("AAAA")) "BBBB" else "AAAA")))
    assertFalse(tokenProvider.validateToken("not.a.jwt"))
    // A three-part string that is not a JWT, and an empty string, both give false rather than an
    // exception.
    assertFalse(tokenProvider.validateToken(""))
  }
}
