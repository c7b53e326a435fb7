/*
 * Assigns user ids to A/B test groups by hashing each id into one of 1000 buckets and matching the
 * bucket against cumulative group ratios. A test's settings come from an xml, json or properties
 * file, parsed into ABTestConfigure under the "configuration" key. ABTest keeps one ABTestOne per
 * file in its directory, keyed by path together with the file's last-modified time. Its run loop
 * rebuilds entries when files are added, changed or deleted. Its getGroup reports a user's group
 * in every loaded test as JSON keyed by test title.
 */
package cn.zenrevo.recommend.abtest

import java.io.File

import cn.zenrevo.sdk.utils.UserIDOperator
import com.typesafe.config.ConfigFactory
import net.ceedubs.ficus.Ficus._
import net.ceedubs.ficus.readers.ArbitraryTypeReader._
import org.json.XML

import scala.io.Source

case class Group(name: String, ratio: Double)

case class ABTestConfigure(title: String, version: String = "default", groups: Array[Group])

/**
  * ABTest for one stage
  * @param aBTestConfigure the parsed configure of one test
  */
class ABTestOne(aBTestConfigure: ABTestConfigure) extends Serializable {
  def this(file: File) = this(ABTestOne.getConfig(file))
  def this(path: String) = this(ABTestOne.getConfig(path))
  def getConfig: ABTestConfigure = this.aBTestConfigure
  /**
   * Built from title plus version, so changing the version reshuffles every user's group while
   * keeping the same ratios.
   */
  val key = JSHash(aBTestConfigure.title + aBTestConfigure.version)
  def myHashCode(s: String): Long = {
    myHashCode(s, key)
  }

  def JSHash(str: String, init: Long = 0x4e67c6a7): Long = {
    var hash = init
    var i = 0
    while (i < str.length) {
      // Each character is folded into the running hash with left and right shifts of the hash
      // itself.
      hash ^= (hash << 5) + str.charAt(i) + (hash >> 2)
      i += 1
    }
    hash
  }

  def myHashCode(s: String, multi: Long): Long = {
    var h = 0L
    var i = 0
    while (i < s.length) {
      // Polynomial hash with `multi` as the base; the absolute value is taken only after all
      // characters are folded in.
      h = multi * h + s.charAt(i)
      i += 1
    }
    h.abs
  }

  def transferId(uid: Long): Long = {
    (key * uid).abs
  }

  // Ratios must sum to 1.0 within 1e-8; otherwise `require` throws IllegalArgumentException and
  // construction fails.
  require(Math.abs(aBTestConfigure.groups.map(_.ratio).sum - 1.0) < 0.00000001, s"sum of ratio not equal to 1.0")
  /**
   * Accumulator for building groupIndex; afterwards it holds the total of all ratios.
   */
  var sum: Double = 0
  // cumulative ratio upper bound for each group
  val groupIndex: Array[(Double, String)] = {
    aBTestConfigure.groups.map {
      x =>
        sum += x.ratio
        (sum, x.name)
    }
  }

  def getGroup(id: Long): String = {
    // Gives a rate from 0.001 to 1.0. With groups A=0.3 and B=0.7 (bounds 0.3 and 1.0), bucket 299
    // gives rate 0.3, which is A, and bucket 300 gives 0.301, which is B.
    val rate = ((transferId(id) % 1000).toDouble + 1) / 1000
    var i = 0
    while (rate - groupIndex(i)._1 > 0.000001) {
      i += 1
    }
    groupIndex(i)._2
  }

  def getGroup(uid: String): String = {
    val id =
      // 32-character ids are hashed and 8-character ids are read as numbers; any other length,
      // or 8 characters that are not a number, yields "err".
      if (uid.length == 32)
        UserIDOperator.StringOperator(uid).hybridHashCode
      else if (uid.length == 8)
        scala.util.Try(uid.toLong).getOrElse(-1L)
      else
        -1
    if (id >= 0)
      getGroup(id)
    else "err"
  }

  def getFunc() = {
    (id: Long) => this.getGroup(id)
  }
}

object ABTestOne extends Serializable {

  def getConfig(path: String): ABTestConfigure = {
    val file = new File(path)
    // A missing path yields null rather than a configuration.
    if (file.exists()) getConfig(file) else null
  }

  def getConfig(file: File): ABTestConfigure = {
    // The text after the last dot chooses the parser.
    val postfix = file.getPath.split("\\.").last
    val config = postfix match {
      case "xml" =>
        val bufferSource = Source.fromFile(file)
        val xml = try bufferSource.getLines().mkString("\n") finally bufferSource.close
        // XML is converted to JSON text with org.json before Typesafe Config parses it.
        val json = XML.toJSONObject(xml).toString
        ConfigFactory.parseString(json)
      case "json" =>
        ConfigFactory.parseFile(file)
      case "properties" =>
        ConfigFactory.parseFile(file)
      // An unknown extension leaves config null, so the read below fails and is logged.
      case _ => null
    }
    try {
      config.as[ABTestConfigure]("configuration")
    } catch {
      case e: Exception =>
        ABTestLog.logError(s"${file.getPath} $postfix configuration format error")
        null
    }
  }

}

/**
  * ABTest for an App
  */
class ABTest(file: File, timeInSeconds: Int) extends ABTestLog with Runnable {

  def this(dir: String, timeInSeconds: Int) = this(new File(dir), timeInSeconds)

  def this(dir: String) = this(dir, 600)

  case class ConfigureException(msg: String) extends Exception(msg)

  // The directory must be listable, or construction fails.
  require(file.listFiles() != null, s"${file.getPath} does not exist")
  private var configs: scala.collection.mutable.Map[String, (Long, ABTestOne)] = initialize()

  override def run(): Unit = {
    val timeInMilli: Int = 1000 * timeInSeconds
    // Runs forever, so it is meant to be started on its own thread; the first reload happens only
    // after one full interval.
    while (true) {
      Thread.sleep(timeInMilli)
      this.update()
    }
  }

  def update(): Unit = {
    val files = file.listFiles().map(x => (x.getPath, x)).toMap
    configs.foreach {
      x =>
        val f = files.getOrElse(x._1, null)
        if (f == null) {
          configs.remove(x._1)
          ABTestLog.logInfo(s"configure files: ${x._1} is removed")
        } else if (f.lastModified() != x._2._1) {
          try {
            configs.update(x._1, (f.lastModified(), new ABTestOne(f)))
            ABTestLog.logInfo(s"configure file:${x._1} is modified")
          } catch {
            case e: Exception => ABTestLog.logError(e.toString)
          }
        }
    }
    files.foreach {
      x =>
        // A file whose parse failed is never stored, so it is retried as "added" on every cycle.
        if (!configs.contains(x._1)) {
          try {
            configs.put(x._1, (x._2.lastModified(), new ABTestOne(x._2)))
            ABTestLog.logInfo(s"configure file: ${x._1} is added")
          } catch {
            case e: Exception => ABTestLog.logError(e.toString)
          }
        }
    }
  }

  private def initialize(): scala.collection.mutable.Map[String, (Long, ABTestOne)] = {
    val files = file.listFiles()
    val map = files.filter(_.exists()).map {
      x =>
        val one =
          try {
            new ABTestOne(x)
          } catch {
            case e: Exception =>
              ABTestLog.logWarn(s"file ${x.getName} format error")
              null
          }
        (x.getPath, (x.lastModified(), one))
    }.filter(_._2._2 != null).toMap
    // A concurrent map: the refresh thread updates it while requests read it, and it iterates over snapshots.
    collection.concurrent.TrieMap[String, (Long, ABTestOne)]() ++ map
  }

  def getConfigs(): scala.collection.mutable.Map[String, (Long, ABTestOne)] = configs

  def getGroup(userId: String): String = {
    val longId = UserIDOperator.StringOperator(userId).hybridHashCode
    // Any id is hashed here, whatever its length. Tests sharing a title collapse to a single key
    // in the result.
    val map = configs.map(x => (x._2._2.getConfig.title, x._2._2.getGroup(longId)))
    MyJsonFormat.mapToJson(map)
  }
}
