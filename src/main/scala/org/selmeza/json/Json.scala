package org.selmeza.json

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

object Json {
  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)

  /** The value (maps, sequences, case classes, numbers, strings) as UTF-8 JSON bytes. */
  def write(value: Any): Array[Byte] = mapper.writeValueAsBytes(value)
}
