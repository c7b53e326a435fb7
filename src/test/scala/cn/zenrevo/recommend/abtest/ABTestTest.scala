/*
 * Unit tests of A/B config loading and group assignment. The companion object keeps one sample
 * configuration per format and writes samples into fresh temporary folders. The test methods cover
 * four areas: reading single files through ABTestOne.getConfig, mapping ids to groups, reloading a
 * whole folder through ABTest.update, and parsing command-line parameters with their defaults.
 */
package cn.zenrevo.recommend.abtest

import java.io.File
import java.nio.file.{Files, Path}

import cn.zenrevo.sdk.utils.UserIDOperator.StringOperator
import org.json.JSONObject
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

object ABTestTest {
  /**
   * Ratios 0.3 and 0.7 sum to 1, and no version is given, so the first test expects "default".
   */
  val json = """{"configuration": {"title": "color", "groups": [{"name": "A", "ratio": 0.3}, {"name": "B", "ratio": 0.7}]}}"""
  val xml = "<configuration><title>size</title><version>2</version><groups><name>S</name><ratio>0.5</ratio></groups>" +
    "<groups><name>L</name><ratio>0.5</ratio></groups></configuration>"
  /**
   * Properties spell list items with an index suffix, groups.0 and groups.1, for the same array
   * the JSON and XML forms nest.
   */
  val properties = "configuration.title=font\nconfiguration.groups.0.name=X\nconfiguration.groups.0.ratio=0.4\n" +
    "configuration.groups.1.name=Y\nconfiguration.groups.1.ratio=0.6\n"

  def write(dir: Path, name: String, text: String): File =
    Files.write(dir.resolve(name), text.getBytes("UTF-8")).toFile

  /**
   * Each (name, text) pair becomes a file in a new temporary directory; with no pairs the
   * directory is left empty.
   */
  def folder(files: (String, String)*): Path = {
    val dir = Files.createTempDirectory("abtest")
    files.foreach(f => write(dir, f._1, f._2))
    dir
  }
}

class ABTestTest {
  import ABTestTest._

  @Test def readsEachFormatAndRefusesTheRest(): Unit = {
    val dir = folder()
    val c = ABTestOne.getConfig(write(dir, "a.json", json))
    assertEquals(("color", "default", List(Group("A", 0.3), Group("B", 0.7))), (c.title, c.version, c.groups.toList))
    val x = ABTestOne.getConfig(write(dir, "b.xml", xml))
    assertEquals(("size", "2", List(Group("S", 0.5), Group("L", 0.5))), (x.title, x.version, x.groups.toList))
    val p = ABTestOne.getConfig(write(dir, "c.properties", properties))
    assertEquals(("font", List(Group("X", 0.4), Group("Y", 0.6))), (p.title, p.groups.toList))

    // An unknown extension, a groups field that is not a list, and an absent file must each yield
    // null rather than throw.
    assertNull(ABTestOne.getConfig(write(dir, "d.txt", json)))
    assertNull(ABTestOne.getConfig(write(dir, "e.json", """{"configuration": {"groups": 3}}""")))
    assertNull(ABTestOne.getConfig(dir.resolve("missing.json").toString))
    try {
      // Since 0.3 + 0.6 = 0.9, construction must throw IllegalArgumentException; only that type is
      // caught.
      new ABTestOne(ABTestConfigure("t", groups = Array(Group("A", 0.3), Group("B", 0.6))))
      fail("ratios summing to 0.9 were accepted")
    } catch {
      case _: IllegalArgumentException =>
    }
  }

  @Test def getGroupKeepsABoundInTheLowerGroup(): Unit = {
    val one = new ABTestOne(ABTestConfigure("t", groups = Array(Group("A", 0.3), Group("B", 0.7))))
    // Scans ids 1, 2, 3, … for the first whose transferId mod 1000 equals rest. With A at 0.3,
    // rest 299 must land in A, while 300 opens B.
    def idWithRest(rest: Long) = Iterator.from(1).map(_.toLong).find(one.transferId(_) % 1000 == rest).get
    assertEquals("A", one.getGroup(idWithRest(299)))
    assertEquals("B", one.getGroup(idWithRest(300)))
    assertEquals("B", one.getGroup(idWithRest(999)))

    val uid = "0123456789abcdef0123456789abcdef"
    // A string id must map like its hybrid hash and a numeric string like the parsed Long, while
    // "123" yields "err".
    assertEquals(one.getGroup(uid.hybridHashCode()), one.getGroup(uid))
    assertEquals(one.getGroup(12345678L), one.getGroup("12345678"))
    assertEquals("err", one.getGroup("123"))
  }

  @Test def folderIsReloadedOnUpdate(): Unit = {
    // broken.json cannot be parsed and c.txt has no accepted extension, so only the "color" and
    // "size" titles load.
    val dir = folder("a.json" -> json, "b.xml" -> xml, "broken.json" -> "{configuration", "c.txt" -> json)
    val abtest = new ABTest(dir.toString, 1)
    assertEquals(Set("color", "size"), abtest.getConfigs().values.map(_._2.getConfig.title).toSet)

    write(dir, "c.properties", properties)
    Files.delete(dir.resolve("b.xml"))
    val changed = write(dir, "a.json", json.replace("color", "colour"))
    // Pushes a.json's modification time two seconds ahead so update sees it as newer than the copy
    // it first read.
    changed.setLastModified(changed.lastModified() + 2000)
    abtest.update()

    val user = "0123456789abcdef0123456789abcdef"
    val id = user.hybridHashCode()
    val groups = abtest.getConfigs().values.map(_._2).map(o => o.getConfig.title -> o.getGroup(id)).toMap
    assertEquals(Set("colour", "font"), groups.keySet)
    // The JSON that ABTest.getGroup returns for the raw user must equal the per-test groups
    // computed from the hashed id.
    assertEquals(groups, new JSONObject(abtest.getGroup(user)).toMap.asScala)
  }

  @Test def paramsFallBackToDefaults(): Unit = {
    val p = ABTestParams.getParams(Array("--rapidoidConf", "on.port=9000,on.address=127.0.0.1", "--confPath", "X", "--refreshTime", "5"))
    assertEquals((List("on.port=9000", "on.address=127.0.0.1"), "X", 5), (p.rapidoidConf.toList, p.confPath, p.refreshTime))
    val d = ABTestParams.getParams(Array("--confPath", "X", "--refreshTime", "soon"))
    // One unparsable value, refreshTime "soon", makes every field fall back to its default,
    // including confPath, which reverts from X to ./configures.
    assertEquals((Nil, "./configures", 600), (d.rapidoidConf.toList, d.confPath, d.refreshTime))
  }
}
