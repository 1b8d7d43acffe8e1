/*
 * Cookie helpers for the OAuth2 flow: objects are Java-serialized and Base64-URL encoded into
 * cookie values, and are read back through a class filter. Cookies are set with a raw header and
 * removed by reissuing them expired.
 */
package ro.garterel.auth.utils

import java.io.{ByteArrayInputStream, ObjectInputFilter, ObjectInputStream}
import java.util.Base64

import javax.servlet.http.{Cookie, HttpServletRequest, HttpServletResponse}
import org.springframework.util.SerializationUtils

object CookieUtils {

  // Only the JDK's basic types and Spring's OAuth2 core types may be read back from a cookie.
  private val cookieFilter = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;org.springframework.security.oauth2.core.**;!*")

  def getCookie(request: HttpServletRequest, name: String): Option[Cookie] =
    // None when the request carries no cookies or none has the given name; the first match wins.
    Option(request.getCookies).flatMap(cookies => cookies.find(cookie => cookie.getName.equals(name)))

  /**
   * The value goes into the header unescaped, so it must already be cookie-safe, such as serialize
   * output; maxAge is in seconds.
   */
  def addCookie(response: HttpServletResponse, name: String, value: String, maxAge: Int): Unit =
    response.
      addHeader(
        "Set-Cookie",
        s"$name=$value; Path=/; Max-Age=$maxAge; HttpOnly; SameSite=Lax"
      )

  def deleteCookie(request: HttpServletRequest, response: HttpServletResponse, name: String): Unit =
    Option(request.getCookies).foreach(cookies =>
      cookies
        .filter(_.getName.equals(name))
        .foreach { cookie =>
          // Path "/" matches the path addCookie uses, and max-age 0 tells the browser to drop the
          // cookie at once.
          cookie.setValue("")
          cookie.setPath("/")
          cookie.setMaxAge(0)
          response.addCookie(cookie)
        }
    )

  def serialize(anyObject: Any): String = {
    // The URL-safe alphabet avoids characters that are not allowed in cookie values.
    Base64.getUrlEncoder.encodeToString(SerializationUtils.serialize(anyObject))
  }

  def deserialize[T](cookie: Cookie, cls: Class[T]): T = {
    val in = new ObjectInputStream(new ByteArrayInputStream(Base64.getUrlDecoder.decode(cookie.getValue)))
    // The filter must be set before readObject so disallowed classes are rejected while reading;
    // cast then throws if the object is not a T.
    in.setObjectInputFilter(cookieFilter)
    cls.cast(in.readObject())
  }

}
