package ro.garterel.auth.stubs

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.sun.net.httpserver.{HttpExchange, HttpServer}

/**
 * The plain HTTP server under the stand-ins of stubs/, which replace outside sign-in services on
 * this machine: form and query parsing, JSON answers, fresh tokens.
 */
abstract class StubServer(port: Int) {
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/", exchange => try handle(exchange) finally exchange.close())

  def start(): Unit = server.start()

  protected def handle(exchange: HttpExchange): Unit

  protected def query(exchange: HttpExchange): Map[String, String] = parse(exchange.getRequestURI.getRawQuery)

  protected def form(exchange: HttpExchange): Map[String, String] =
    parse(new String(exchange.getRequestBody.readAllBytes(), UTF_8))

  private def parse(encoded: String): Map[String, String] = Option(encoded).toList
    .flatMap(_.split('&')).filter(_.nonEmpty)
    .map(_.split("=", 2).map(URLDecoder.decode(_, UTF_8)))
    .map(pair => pair(0) -> pair.lift(1).getOrElse("")).toMap

  protected def newToken(): String = UUID.randomUUID().toString.replace("-", "")

  protected def respond(exchange: HttpExchange, status: Int, contentType: String, body: String): Unit = {
    val bytes = body.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
  }

  protected def json(exchange: HttpExchange, status: Int, fields: (String, Any)*): Unit =
    respond(exchange, status, "application/json", StubServer.mapper.writeValueAsString(fields.toMap))
}

object StubServer {
  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)
}
