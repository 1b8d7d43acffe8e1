/*
 * Unlike Google's and Facebook's servers, it signs in whoever types an email into its form, with
 * no password or consent step, and makes user ids from the email's hash.
 */
package ro.garterel.auth.stubs

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

import com.sun.net.httpserver.HttpExchange

/**
 * Stand-in for Google's and Facebook's OAuth2 servers: /{google,facebook}/authorize shows a form
 * for the person's email and name and sends the browser back to redirect_uri with a code and the
 * state; /{provider}/token checks the client (Google: basic auth, Facebook: form) and the code and
 * gives a bearer access token; /{provider}/userinfo tells, for that token, what the provider would.
 */
class OAuth2Stub(port: Int, clients: Map[String, (String, String)]) extends StubServer(port) {
  private case class Person(provider: String, clientId: String, email: String, name: String)

  private val codes = new ConcurrentHashMap[String, Person]()
  private val accessTokens = new ConcurrentHashMap[String, Person]()

  override protected def handle(exchange: HttpExchange): Unit =
    exchange.getRequestURI.getPath.split('/').toList match {
      case List("", provider, endpoint) if clients.contains(provider) => (endpoint, exchange.getRequestMethod) match {
        case ("authorize", "GET") => respond(exchange, 200, "text/html", signInPage(exchange))
        case ("authorize", "POST") => authorize(exchange, provider)
        case ("token", "POST") => token(exchange, provider)
        case ("userinfo", "GET") => userInfo(exchange)
        case _ => respond(exchange, 404, "text/plain", "not found")
      }
      case _ => respond(exchange, 404, "text/plain", "not found")
    }

  private def signInPage(exchange: HttpExchange): String =
    s"""<html><body><form method="post" action="${exchange.getRequestURI.toString.replace("\"", "&quot;")}">
       |Email <input name="email"> Name <input name="name"> <button>Sign in</button></form></body></html>""".stripMargin

  private def authorize(exchange: HttpExchange, provider: String): Unit = {
    val params = query(exchange)
    val person = form(exchange)
    val clientId = params.getOrElse("client_id", "")
    // Any redirect_uri is accepted here, where the real providers refuse one not registered for
    // the client.
    if (clients(provider)._1 != clientId || !params.contains("redirect_uri") || !person.contains("email")) {
      respond(exchange, 400, "text/plain", "unknown client, no redirect_uri or no email")
    } else {
      val code = newToken()
      codes.put(code, Person(provider, clientId, person("email"), person.getOrElse("name", "")))
      val state = URLEncoder.encode(params.getOrElse("state", ""), UTF_8)
      exchange.getResponseHeaders.set("Location", s"${params("redirect_uri")}?code=$code&state=$state")
      exchange.sendResponseHeaders(302, -1)
    }
  }

  private def token(exchange: HttpExchange, provider: String): Unit = {
    val params = form(exchange)
    val basic = Option(exchange.getRequestHeaders.getFirst("Authorization")).filter(_.startsWith("Basic "))
      .map(header => new String(Base64.getDecoder.decode(header.drop(6)), UTF_8).split(":", 2).toList)
    val client = basic.getOrElse(List(params.getOrElse("client_id", ""), params.getOrElse("client_secret", "")))
    val person = Option(codes.remove(params.getOrElse("code", "")))
    val (clientId, clientSecret) = clients(provider)
    if (client != List(clientId, clientSecret)) json(exchange, 401, "error" -> "invalid_client")
    else if (!person.exists(p => p.provider == provider && p.clientId == client.head)) json(exchange, 400, "error" -> "invalid_grant")
    else {
      val accessToken = newToken()
      accessTokens.put(accessToken, person.get)
      // The access token never lapses here, though expires_in says an hour, while real access
      // tokens stop working.
      json(exchange, 200, "access_token" -> accessToken, "token_type" -> "Bearer", "expires_in" -> 3600)
    }
  }

  private def userInfo(exchange: HttpExchange): Unit =
    Option(exchange.getRequestHeaders.getFirst("Authorization")).map(_.stripPrefix("Bearer "))
      .flatMap(token => Option(accessTokens.get(token))) match {
      case None => json(exchange, 401, "error" -> "invalid_token")
      case Some(person) =>
        val id = Integer.toUnsignedString(person.email.hashCode)
        if (person.provider == "google") {
          val (given, family) = person.name.splitAt(person.name.lastIndexOf(' ') max 0)
          json(exchange, 200, "sub" -> id, "given_name" -> given, "family_name" -> family.trim, "email" -> person.email)
        } else json(exchange, 200, "id" -> id, "name" -> person.name, "email" -> person.email)
    }
}
