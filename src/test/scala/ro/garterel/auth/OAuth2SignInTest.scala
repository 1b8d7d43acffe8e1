package ro.garterel.auth

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class OAuth2SignInTest extends ExampleClient {

  val app = "http://localhost:3000/oauth2/redirect"

  /** The browser's way through sign-in: to the provider's form, posted, and back to the example. */
  def signIn(provider: String, redirectUri: String, email: String): (Int, String) = {
    def location(response: java.net.http.HttpResponse[String]) = response.headers.firstValue("Location").orElse("")
    val start = call("GET", s"/oauth2/authorization/$provider?redirect_uri=$redirectUri")
    // The cookies set at the start go back with the callback, each cut to its name=value part.
    val cookies = start.headers.allValues("Set-Cookie").asScala.map(_.split(';').head).mkString("; ")
    val form = location(start)
    val back = location(call("POST", form, s"email=${URLEncoder.encode(email, UTF_8)}&name=Liz+Ray",
      headers = Map("Content-Type" -> "application/x-www-form-urlencoded")))
    val done = call("GET", back, headers = Map("Cookie" -> cookies))
    (done.statusCode, location(done))
  }

  @Test
  def signInRegistersOnceAndRefusesOtherProvidersAndUnlistedRedirects(): Unit = {
    val (status, redirect) = signIn("google", app, "liz@example.test")
    assertEquals(302, status)
    assertTrue(redirect.startsWith(s"$app?token="), redirect)
    val user = call("GET", "/users/liz@example.test", token = redirect.split("token=")(1))
    assertEquals("google", json(user).get("provider").asText)
    assertEquals("Ray", json(user).get("lastName").asText)

    assertTrue(signIn("google", app, "liz@example.test")._2.startsWith(s"$app?token="))
    assertTrue(signIn("facebook", app, "liz@example.test")._2.startsWith(s"$app?error="))
    assertFalse(signIn("google", "http://elsewhere.test/back", "max@example.test")._2.contains("token="))
  }
}
