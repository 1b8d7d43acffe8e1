package ro.garterel.auth.models

import com.fasterxml.jackson.annotation.{JsonIgnoreProperties, JsonProperty}

/**
 * The answer of reCAPTCHA's siteverify service, as CaptchaService reads it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GoogleResponse {
  @JsonProperty var success: Boolean = _
  @JsonProperty var action: String = _
  @JsonProperty var score: Float = _
  @JsonProperty("error-codes") var errorCodes: Array[String] = Array()

  def isSuccess: Boolean = success

  def getAction: String = action

  def getScore: Float = score

  /**
   * A missing or invalid response token is the client's fault, so the attempt counts against it.
   */
  def hasClientError: Boolean = errorCodes.exists(Set("missing-input-response", "invalid-input-response"))
}
