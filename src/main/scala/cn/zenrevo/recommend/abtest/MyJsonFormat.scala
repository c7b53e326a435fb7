/*
 * Renders Scala values as JSON text; defaultFormatter is passed to the JSON types' toString and
 * recurses through nested objects and arrays.
 */
package cn.zenrevo.recommend.abtest

object MyJsonFormat {

  import scala.collection.GenMap
  import scala.util.parsing.json.{JSONArray, JSONObject}

  /**
   * Map(a -> 1) gives {"a":"1"}; an empty map gives {}.
   */
  def mapToJson(obj: GenMap[String, String]): String = {
    "{" + obj.map(x => {
      "\"" + x._1 + "\":\"" + x._2 + "\""
    }).mkString(", ") + "}"
  }

  type ValueFormatter = (Any) ⇒ String

  val defaultFormatter: ValueFormatter = (x: Any) ⇒ x match {
    case s: String ⇒ "\"" + quoteString(s) + "\""
    case jo: JSONObject ⇒ jo.toString(defaultFormatter)
    case ja: JSONArray ⇒ ja.toString(defaultFormatter)
    case other ⇒ other.toString
  }

  // Characters are passed through unchanged.
  def quoteString(s: String): String = s
}
