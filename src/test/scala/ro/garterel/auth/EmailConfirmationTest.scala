/*
 * Checks the EMAIL mode: a new user is pending and cannot log in until the token and JWT from the
 * mailed link are sent to PUT /users/activate.
 */
package ro.garterel.auth

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.test.context.TestPropertySource

@TestPropertySource(properties = Array("app.auth.confirmation=EMAIL"))
class EmailConfirmationTest extends ExampleClient {

  @Test
  def mailedLinkActivatesTheAccount(): Unit = {
    val registered = register("bob", "pw-bob")
    assertEquals(201, registered.statusCode, registered.body)
    assertEquals("PENDING_EMAIL_CONFIRMATION", json(registered).get("userStatus").asText)
    assertEquals(401, login("bob", "pw-bob").statusCode)

    // Group 1 is the activation token; group 2 is the JWT, which runs up to the next double quote
    // in the mail text.
    val link = "/activate\\?username=bob&token=([^&]+)&jwt=([^\"]+)".r.findFirstMatchIn(lastMailTo("bob@example.test")).get
    val jwt = link.group(2)
    assertNotEquals(200, call("PUT", "/users/activate", """{"username":"bob","token":"wrong"}""", jwt).statusCode)
    val activated = call("PUT", "/users/activate", s"""{"username":"bob","token":"${link.group(1)}"}""", jwt)
    assertEquals(200, activated.statusCode, activated.body)
    assertEquals("ACTIVE", json(activated).get("userStatus").asText)
    token("bob", "pw-bob")
  }
}
