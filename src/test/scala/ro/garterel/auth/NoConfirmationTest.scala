package ro.garterel.auth

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class NoConfirmationTest extends ExampleClient {

  @Test
  def registerActivatesAndLoginGivesToken(): Unit = {
    val registered = register("ann", "pw-ann")
    assertEquals(201, registered.statusCode, registered.body)
    assertEquals("ACTIVE", json(registered).get("userStatus").asText)
    assertTrue(json(registered).get("password").isNull)
    assertFalse(token("ann", "pw-ann").isEmpty)

    assertEquals(401, login("ann", "wrong").statusCode)
    assertEquals(500, register("ANN", "other").statusCode)
  }

  @Test
  def invalidBodiesAreRefused(): Unit = {
    assertEquals(400, call("POST", "/users/register", """{"username":"bea","password":"pw","email":""}""").statusCode)
    assertEquals(400, call("POST", "/forgot_password", """{"username":""}""").statusCode)
  }
}
