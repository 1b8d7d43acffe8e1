/*
 * Base of the end-to-end tests: Spring Boot starts ExampleApp on a random port, and every test
 * drives it through java.net.http with JSON bodies. The helpers register, log in, promote a user
 * to admin and read mails back from GreenMail. token asserts a 200 login, so a test fails right
 * there when its credentials are refused.
 */
package ro.garterel.auth

import java.net.URI
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import javax.mail.Message.RecipientType
import org.junit.jupiter.api.Assertions.assertEquals
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment
import org.springframework.boot.test.web.server.LocalServerPort
import ro.garterel.auth.example.{ExampleApp, Hosts}

/** Boots the example on a free port, with its hosts, and calls it over HTTP as a client would. */
@SpringBootTest(classes = Array(classOf[ExampleApp]), webEnvironment = WebEnvironment.RANDOM_PORT)
abstract class ExampleClient {
  // Runs on construction, so the mail, reCAPTCHA and OAuth2 hosts are up before any call.
  // Hosts.start only forces lazy vals, so later instances start nothing twice.
  Hosts.start()

  @LocalServerPort
  var port: Int = _

  val client: HttpClient = HttpClient.newHttpClient()

  def call(method: String, path: String, body: String = "", token: String = null,
           headers: Map[String, String] = Map()): HttpResponse[String] = {
    val request = HttpRequest.newBuilder(URI.create(if (path.startsWith("http")) path else s"http://localhost:$port$path"))
      .method(method, if (body.isEmpty) BodyPublishers.noBody() else BodyPublishers.ofString(body))
      .header("Content-Type", "application/json")
    if (token != null) request.header("Authorization", s"Bearer $token")
    headers.foreach { case (name, value) => request.header(name, value) }
    client.send(request.build(), BodyHandlers.ofString())
  }

  def json(response: HttpResponse[String]): JsonNode = new ObjectMapper().readTree(response.body)

  def register(username: String, password: String, query: String = "",
               headers: Map[String, String] = Map()): HttpResponse[String] =
    call("POST", s"/users/register$query",
      s"""{"username":"$username","password":"$password","email":"$username@example.test"}""",
      headers = headers + ("Origin" -> "http://localhost:3000"))

  def login(username: String, password: String, query: String = ""): HttpResponse[String] =
    call("POST", s"/login$query", s"""{"username":"$username","password":"$password"}""")

  /** Makes the user an admin through PUT /users, with its own token, and gives its new token. */
  def promote(username: String, password: String): String = {
    val body = s"""{"username":"$username","email":"$username@example.test","userStatus":"ACTIVE","enabled":true,""" +
      """"authorities":[{"authority":"ROLE_ADMIN"}]}"""
    assertEquals(201, call("PUT", "/users", body, token(username, password)).statusCode)
    // A second login is needed because the token used for the PUT still carries the authorities
    // from before the change.
    token(username, password)
  }

  /** The text of the last mail GreenMail received for the address. */
  def lastMailTo(address: String): String = Hosts.greenMail.getReceivedMessages
    .filter(_.getRecipients(RecipientType.TO).exists(_.toString == address)).last.getContent.toString

  def token(username: String, password: String): String = {
    val response = login(username, password)
    assertEquals(200, response.statusCode, response.body)
    json(response).get("token").asText
  }
}
