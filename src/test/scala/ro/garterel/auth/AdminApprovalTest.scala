/*
 * Checks the ADMIN_APPROVAL mode end to end: a self-registered user stays pending and cannot log
 * in until an admin approves. A second approval then fails, and disabling the user blocks login
 * again.
 */
package ro.garterel.auth

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.test.context.TestPropertySource
import ro.garterel.auth.models.{AuthConfirmation, User}
import ro.garterel.auth.service.UserService

@TestPropertySource(properties = Array("app.auth.confirmation=ADMIN_APPROVAL"))
class AdminApprovalTest extends ExampleClient {

  @Autowired
  var userService: UserService = _

  @Test
  def adminApprovesAndDisablesPendingUsers(): Unit = {
    val admin = new User()
    admin.username = "boss"
    admin.password = "pw-boss"
    admin.email = "boss@example.test"
    // The admin is registered directly with AuthConfirmation.NONE, so it is usable despite the
    // ADMIN_APPROVAL setting; promote then grants it ROLE_ADMIN.
    userService.registerUser(admin, AuthConfirmation.NONE, None)
    val adminToken = promote("boss", "pw-boss")

    assertEquals("PENDING_ADMIN_APPROVAL", json(register("kim", "pw-kim")).get("userStatus").asText)
    assertEquals(401, login("kim", "pw-kim").statusCode)
    val pending = json(call("GET", "/users/pending", token = adminToken))
    assertEquals(List("kim"), pending.findValuesAsText("username").toArray.toList)

    assertEquals(200, call("POST", "/users/kim/approve", token = adminToken).statusCode)
    token("kim", "pw-kim")
    assertNotEquals(200, call("POST", "/users/kim/approve", token = adminToken).statusCode)

    val disabled = call("POST", "/users/kim/disable", token = adminToken)
    assertEquals("DISABLED", json(disabled).get("userStatus").asText)
    assertEquals(401, login("kim", "pw-kim").statusCode)
  }
}
