/*
 * Starts the whole server on a fixed local port over a temporary folder holding one config in each
 * format (JSON, XML, properties), then checks that the HTTP answer has one key per test title.
 */
package cn.zenrevo.recommend.abtest

import java.net.URL

import org.json.JSONObject
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.io.Source

class ABTestServerTest {
  @Test def servesTheGroupsOfEveryTest(): Unit = {
    val dir = ABTestTest.folder("a.json" -> ABTestTest.json, "b.xml" -> ABTestTest.xml, "c.properties" -> ABTestTest.properties)
    ABTestServer.main(Array("--rapidoidConf", "on.port=18931,on.address=127.0.0.1", "--confPath", dir.toString))
    val body = Source.fromURL(new URL("http://127.0.0.1:18931/abtest?userId=12345678"), "UTF-8").mkString
    assertEquals(Set("color", "size", "font"), new JSONObject(body).keySet.asScala)
  }
}
