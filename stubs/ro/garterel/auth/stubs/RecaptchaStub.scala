/*
 * Unlike Google's reCAPTCHA, the score is whatever the caller asks for (0.9 by default), tokens
 * never expire where real ones lapse after two minutes, and remoteip is ignored.
 */
package ro.garterel.auth.stubs

import java.util.concurrent.ConcurrentHashMap

import com.sun.net.httpserver.HttpExchange

/**
 * Stand-in for Google reCAPTCHA: hands out tokens as the page's widget would get them
 * (GET /token?site=KEY&action=ACTION&score=SCORE) and verifies them at the siteverify form post
 * (POST /recaptcha/api/siteverify with secret, response, remoteip), each token once.
 */
class RecaptchaStub(port: Int, siteKey: String, secret: String) extends StubServer(port) {
  private case class Issued(action: String, score: Double)

  private val issued = new ConcurrentHashMap[String, Issued]()
  private val used = ConcurrentHashMap.newKeySet[String]()

  override protected def handle(exchange: HttpExchange): Unit = exchange.getRequestURI.getPath match {
    case "/token" =>
      val params = query(exchange)
      if (!params.get("site").contains(siteKey)) respond(exchange, 400, "text/plain", "unknown site key")
      else {
        val token = newToken()
        issued.put(token, Issued(params.getOrElse("action", ""), params.get("score").map(_.toDouble).getOrElse(0.9)))
        respond(exchange, 200, "text/plain", token)
      }
    case "/recaptcha/api/siteverify" => verify(exchange, form(exchange))
    case _ => respond(exchange, 404, "text/plain", "not found")
  }

  private def verify(exchange: HttpExchange, params: Map[String, String]): Unit = {
    val response = params.getOrElse("response", "")
    val error = params.get("secret") match {
      case None => Some("missing-input-secret")
      case Some(other) if other != secret => Some("invalid-input-secret")
      case _ if response.isEmpty => Some("missing-input-response")
      case _ if !issued.containsKey(response) => Some("invalid-input-response")
      case _ if !used.add(response) => Some("timeout-or-duplicate")
      case _ => None
    }
    error match {
      case Some(code) => json(exchange, 200, "success" -> false, "error-codes" -> Seq(code))
      case None =>
        val token = issued.get(response)
        json(exchange, 200, "success" -> true, "action" -> token.action, "score" -> token.score, "hostname" -> "localhost")
    }
  }
}
