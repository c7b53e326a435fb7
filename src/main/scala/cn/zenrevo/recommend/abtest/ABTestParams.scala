/*
 * Turns command-line arguments into an ABTestParams record through a scopt parser, and falls back
 * to all-default values with a warning when parsing fails.
 */
package cn.zenrevo.recommend.abtest

import scopt.OptionParser

case class ABTestParams(rapidoidConf:Array[String]=Array[String](),confPath:String="./configures",refreshTime:Int=600)

object ABTestParams extends ABTestLog {
  lazy val parser = new OptionParser[ABTestParams]("abtest") {
    head("abtest")
    // scopt splits a Seq option on commas, so --rapidoidConf a,b gives Array(a, b).
    opt[Seq[String]]("rapidoidConf") action { (x, c) => c.copy(rapidoidConf = x.toArray) }
    opt[String]("confPath") action { (x, c) => c.copy(confPath = x) }
    opt[Int]("refreshTime") action { (x, c) => c.copy(refreshTime = x) }
  }

  def getParams(args: Array[String]) = {
    parser.parse(args, ABTestParams()) match {
      case Some(param) => param
      case None => {
        logWarn("parameters parser error")
        new ABTestParams()
      }
    }
  }
}
