/*
 * Jackson deserializer that rebuilds a GrantedAuthority from JSON such as a serialized user's
 * authority list.
 */
package ro.garterel.auth.utils

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.{DeserializationContext, JsonNode}
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority

class GrantedAuthorityDeserializer(@scala.annotation.unused vc: Class[_]) extends StdDeserializer[GrantedAuthority](vc) {

  /**
   * No-arg constructor, so Jackson can instantiate the deserializer itself.
   */
  def this() {
    this(null)
  }

  override def deserialize(jp: JsonParser, ctxt: DeserializationContext): GrantedAuthority = {
    val node: JsonNode = jp.getCodec.readTree(jp)
    // For {"authority":"REGISTERED_USER_PRIVILEGE"} this yields that string; other fields are
    // ignored.
    val role: String = node.get("authority").textValue();
    new SimpleGrantedAuthority(role)
  }
}
